/*
 * Callback interface through which each AndroidGnssBatch reaches an implementing listener.
 */
package cat.rokubun.core.data.gnss.android;

public interface AndroidBatchListener {
    void onAndroidGnssBatchReceived(AndroidGnssBatch batch);
}
