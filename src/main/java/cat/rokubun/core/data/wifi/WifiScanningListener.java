/*
 * Callback through which WifiScanner hands each non-null list of scan results to its owner, here
 * WifiRangingManager.
 */
package cat.rokubun.core.data.wifi;

import android.net.wifi.ScanResult;

import java.util.List;

public interface WifiScanningListener {
    /**
     * Called from the scan-results broadcast after every finished scan, single or periodic.
     */
    void onWifiScanResultReceived(List<ScanResult> scanResults);
}
