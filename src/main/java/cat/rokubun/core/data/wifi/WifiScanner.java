package cat.rokubun.core.data.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.util.List;

/**
 * Class to perform WiFi scanning
 */
public class WifiScanner extends BroadcastReceiver {

    // Scanner members
    private Context mContext;
    /**
     * Tracks whether the receiver is registered, so stopWifiScan() unregisters only when
     * registration happened.
     */
    private boolean isScanning = false;
    private WifiManager mWifiManager;

    private Runnable mScanningRunnable;
    private Handler mScanningHandler;

    private WifiScanningListener mListener;

    /**
     * WifiScanner constructor
     * @param context
     * @param listener
     */
    public WifiScanner(Context context, WifiScanningListener listener) {
        this.mContext = context.getApplicationContext();
        this.mWifiManager = (WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE);
        this.mListener = listener;


    }

    /**
     * start Wi-Fi Scanning
     */
    public void startWifiScan(final int scanSamplingPeriod) {
        // A period of -1 asks for one scan and cancels any periodic schedule; any other value is a
        // period in seconds.
        if (scanSamplingPeriod == -1){
            singleScan();
        } else {
            periodicScan(scanSamplingPeriod);
        }
    }

    /*
    * Perform a single scanning and do not create any runnable
     */
    private void singleScan(){
        if (mScanningHandler != null) {
            mScanningHandler.removeCallbacks(mScanningRunnable);
            mScanningHandler = null;
        }
        performWifiScan();
    }

    /**
     * Create a Handler Runnable to schedule one after another with a period of seconds
     */
    private void periodicScan(final int scanSamplingPeriod){
        // Only a request with no loop running creates one; later calls, even with a different
        // period, change nothing until the loop is cancelled.
        if (mScanningHandler == null) {
            // Handler() binds to the calling thread's looper, so this must be called from a thread
            // that has one.
            mScanningHandler = new Handler();

            mScanningHandler.postDelayed(mScanningRunnable = () -> {
                performWifiScan();
                // Period is converted from seconds to milliseconds; for example, 5 gives a 5000 ms
                // delay.
                mScanningHandler.postDelayed(mScanningRunnable, 1000 * scanSamplingPeriod);
            }, 0);
        }
    }

    /**
     * Encapsulates steps to perform scanning in a way that we could turn on/off in a periodic manner
     */
    private void performWifiScan(){
        // With Wi-Fi off the scan is skipped without notice, and the periodic loop keeps retrying
        // at each period.
        if (!mWifiManager.isWifiEnabled()){
            return;
        }

        isScanning = true;
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Registers on every scan; repeat registrations of the same receiver are paired with a
        // single unregister in stopWifiScan().
        mContext.registerReceiver(this, intentFilter);

        boolean successful = mWifiManager.startScan();

        if (!successful) {
            // scan failure handling
            Log.d("WifiScanner", "Error scanning wifis");
        }
    }

    /**
     * stop Wi-Fi Scanning
     * Unregister this BroadCastReceiver from context
     */
    public void stopWifiScan(){
        if (this.isScanning) {
            // Must be unregistered before isScanning is cleared; the flag keeps this call from
            // running twice.
            mContext.unregisterReceiver(this);
            this.isScanning = false;
        }

        // The loop runs even while Wi-Fi is off and no receiver was registered.
        if (mScanningHandler != null){
            mScanningHandler.removeCallbacks(mScanningRunnable);
            mScanningHandler = null;
        }
    }

    /**
     * This method allows us to get the result of the ScanResult and in case of
     * being different from null the Wi-Fi list is updated
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The updated flag is read but ignored, so cached results are forwarded even when the scan
        // did not refresh them.
        intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);

        // Get scan results if they are different to a Null list
            List<ScanResult> scanResults = mWifiManager.getScanResults();

            if (scanResults != null){
                Log.i("WifiScanner", "onReceiveScan: " + scanResults.size());
                mListener.onWifiScanResultReceived(scanResults);
            }
    }
}
