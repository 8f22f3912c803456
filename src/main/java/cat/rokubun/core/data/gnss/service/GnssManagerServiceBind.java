/*
 * Runs an Android service that is both bound and started, so GNSS work can go on when no client is
 * bound: the service then promotes itself to the foreground with an ongoing notification. A client
 * binds through LocalBinder, which records the client's context, and then calls requestService so
 * the service is also started, and restarted by the system through START_STICKY. When the last
 * client unbinds, the service enters the foreground unless a configuration change is under way.
 * Binding again removes the notification, and the notification's stop action sends an intent to
 * onStartCommand, which stops the service.
 */
package cat.rokubun.core.data.gnss.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cat.rokubun.base.R;
import cat.rokubun.core.data.gnss.GnssManager;

import java.text.DateFormat;
import java.util.Date;

public class GnssManagerServiceBind extends Service {
    private String TAG = "GnssManagerServiceBind";

    private GnssManager gnssManager;
    private Handler mServiceHandler;
    private NotificationManager mNotificationManager;

    private static final int NOTIFICATION_ID = 80180;
    private final IBinder mBinder = new LocalBinder();
    private static final String PACKAGE_NAME = "cat.rokubun.base.data.gnss";
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".remove_service";

    private boolean mChangingConfiguration = false;
    private Context mContext;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        gnssManager = GnssManager.getService(getApplicationContext());
        // The handler runs on its own background thread. onDestroy clears its queue and quits its
        // looper, so the thread ends with the service.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mServiceHandler = new Handler(handlerThread.getLooper());

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(getString(R.string.channel_id), getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            // Set the Notification Channel for the Notification Manager.
            mNotificationManager = getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns true if this is a foreground service.
     *
     * @return Returns true if the specified service is running in the foreground.
     */
    public boolean serviceIsRunningInForeground() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report. A match needs
        // both this class's name and the foreground flag.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getLocationTitle(Context context) {
        return context.getString(R.string.location_updated,
                DateFormat.getDateTimeInstance().format(new Date()));
    }

    private Notification getNotification() {
        // The extra marks this intent so that onStartCommand, when it gets the intent from the
        // notification action, stops the service.
        Intent stopIntent = new Intent(this, GnssManagerServiceBind.class);
        stopIntent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);

        // The PendingIntent to stop the service.
        PendingIntent stopService = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_IMMUTABLE);

        // mContext is set only by LocalBinder.getService, so a client must have fetched the
        // service before this runs. Tapping the notification launches that client's class as an
        // activity.
        Intent notificationIntent = new Intent(this, mContext.getClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setSmallIcon(R.drawable.wifi_rok7)
                .setContentTitle("Spear Location Engine")
                .addAction(R.drawable.ic_cancel, getString(R.string.remove_action), stopService)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        return builder.build();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Stops the unbind that follows a configuration change from pushing the service into the
        // foreground. The next bind or rebind clears the flag again.
        mChangingConfiguration = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        // A sticky restart delivers a null intent.
        boolean removeService = intent != null && intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);
        if (removeService) {
            stopService();
        }
        // START_STICKY makes the system recreate the service after it is killed and call this
        // method again with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind() " + intent);
        Log.i(TAG, "Remove notification if exists");
        // A client is now bound, so any foreground notification left by an earlier unbind is
        // removed.
        stopForeground(true);
        mChangingConfiguration = false;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind");
        Log.i(TAG, "Stop notificaiton");
        stopForeground(true);
        mChangingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        // Called when the last client unbinds from this service. If this is due to a
        // configuration change, nothing is done. Otherwise, the service becomes a foreground service.
        Log.i(TAG, "Start notification");
        if (!mChangingConfiguration) {
            // Keeps the service running while no client is bound. onBind and onRebind undo this
            // with stopForeground.
            startForeground(NOTIFICATION_ID, getNotification());
        }
        return true; // Ensures onRebind() is called when a client re-binds.
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Drops pending work on the handler thread and quits the thread.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quitSafely();
        stopService();
    }

    public void requestService() {
        Log.i(TAG, "startService");
        // Starting the service as well as binding it keeps it alive after the last unbind, so
        // onUnbind can move it to the foreground instead of it being destroyed.
        startService(new Intent(getApplicationContext(), GnssManagerServiceBind.class));
    }

    public void stopService() {
        Log.i(TAG, "stopService");
        try {
            stopSelf();
        } catch (SecurityException unlikely) {
            Log.e(TAG,"Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    public class LocalBinder extends Binder {
        // Returns this service instance so clients can call public methods
        public GnssManagerServiceBind getService(Context context) {
            // Each client that fetches the service replaces this context, and getNotification uses
            // the latest one.
            mContext = context;
            return GnssManagerServiceBind.this;
        }
    }
}
