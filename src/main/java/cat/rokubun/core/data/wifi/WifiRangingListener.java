/*
 * Callbacks for listener registration and for WiFi batches built from scans, RTT ranging results
 * and non-RTT results.
 */
package cat.rokubun.core.data.wifi;

public interface WifiRangingListener {

    void onListenerRegistered();

    void onListenerUnregistered();

    void onWifiScanReceived(WifiBatch scanResults);

    void onRangingResultReceived(WifiBatch rangingResults);

    void onWifiNotRTTReceived(WifiBatch notRttResults);

}
