/*
 * Binds a client context to GnssManagerServiceBind and moves the service between background and
 * foreground by unbinding and binding again. openService binds with auto-create; on connection the
 * service receives the context and is asked to start itself. runInBackground unbinds so the
 * service raises its notification, and runInFrontend rebinds to remove it.
 */
package cat.rokubun.core.data.gnss.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class GnssServiceConnection {

    private Context context;
    private String TAG = "GnssServiceConnection";
    private GnssManagerServiceBind mService = null;
    /**
     * isBounded records whether bindService succeeded, and mBound whether the connection callback
     * has arrived. Only isBounded guards the unbind.
     */
    private boolean isBounded = false;
    private boolean mBound = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            GnssManagerServiceBind.LocalBinder binder = (GnssManagerServiceBind.LocalBinder) service;
            mService = binder.getService(context);
            mBound = true;
            mService.requestService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            mService = null;
            mBound = false;
        }
    };

    public GnssServiceConnection(Context context) {
        this.context = context;
    }

    public boolean openService() {
        Log.i(TAG, "openService");
        Intent intent = new Intent(context, GnssManagerServiceBind.class);
        isBounded = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        return isBounded;
    }

    public void runInBackground() {
        Log.i(TAG, "runInBackground");
        if(isBounded) {
            Log.i(TAG, "mBound: " + mBound);
            context.unbindService(mServiceConnection);
            isBounded = false;
            mBound = false;
        }
    }

    public void runInFrontend() {
        openService();
    }

    public void closeService(){
        Log.i(TAG, "closeService");
        // Needs onServiceConnected to have run first: before that, or after a disconnect, mService
        // is null.
        mService.stopService();
    }
}
