package cat.rokubun.core.data.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Singleton that drives periodic Wi-Fi scans and RTT ranging and fans the results out to
 * registered listeners; it is also the scanner's listener.
 */
public class WifiRangingManager implements WifiScanningListener{

    /**
     * Created lazily by getService() and never cleared, so the first context passed decides which
     * application context is kept.
     */
    private static WifiRangingManager wifiRangingManager;

    private final String TAG = "WifiRangingManager";
    private Context mContext;

    private final WifiRttManager rttManager;

    private final List<WifiRangingListener> mRangingListeners;

    private WifiMeasurementAdapter wifiMeasurementAdapter;
    private WifiScanner wifiScanner;
    private boolean isWifiScanActivated = false;

    private final Executor mainExecutor;

    // Handler to run the ranging task periodically.
    private Handler mRangingHandler;
    private Runnable mRangingRunnable;
    /**
     * Period of the ranging runnable in milliseconds: 1 * 1000 gives one ranging pass per second.
     */
    private final static int RTT_PERIOD_MS  = 1 * 1000;
    private RangingResultCallback rangingResultCallback;

    // This enum is used to determine which kind of Wi-Fi's will be taken into account for ranging,
    // default option is MEDIA_TIC
    public enum RangingList {
        ALL(0),
        ROK(1),
        UPC(2),
        MEDIA_TIC(3);

        private int typeOfList;

        RangingList(int typeOfList) {
            this.typeOfList = typeOfList;
        }
    }

    // Currently used Ranging List
    private RangingList rangingList;


    // Office Router List
    private ArrayList<String> rokRouters = new ArrayList<>();

    // UPC Router List
    private ArrayList<String> upcRouters = new ArrayList<>();

    // MediaTIC Router List
    private ArrayList<String> mediaTicRouters = new ArrayList<>();

    // Custom Router List, filled through addNewMac()
    private ArrayList<String> customRouters = new ArrayList<>();

    /**
     * Holds only the application context so a singleton does not keep an Activity alive.
     */
    private WifiRangingManager(Context context) {
        mContext = context.getApplicationContext();

        rttManager = (WifiRttManager) mContext.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);

        // Wifi Scanner
        wifiScanner = new WifiScanner(mContext, this);

        // A convenience Executor that exclusively executes tasks on the main thread.
        mainExecutor = mContext.getMainExecutor();

        mRangingListeners = new ArrayList<>();

        wifiMeasurementAdapter = new WifiMeasurementAdapter();

        // Must run before anything posts mRangingRunnable, because startScanningAndRanging() uses
        // the handler and runnable built here.
        setupRttRangingHandler(RTT_PERIOD_MS);

        Log.i(TAG, "Create WifiRangingManager");

        // Values outside 0..3 leave rangingList unchanged; here 3 selects MEDIA_TIC.
        setRangingList(3); // Set MEDIA_TIC

        // Create some Router Lists
        createRokubunOfficeRouterList();
        createUPCRouterList();
        createMediaTicRouterList();
    }

    // TODO will be good to have routers classified by zones so we can select only
    // a specific zone from a pool routers
    // ROK routers list (Office)
    private void createRokubunOfficeRouterList() {
        rokRouters.add("e8:9f:80:59:a9:ee");
        rokRouters.add("e8:9f:80:59:a9:ef");
        rokRouters.add("18:90:88:a8:94:24");
        rokRouters.add("18:90:88:a8:94:25");
        rokRouters.add("18:90:88:a8:94:27");
        rokRouters.add("18:90:88:a8:94:28");
        rokRouters.add("18:90:88:a8:94:2a");
        rokRouters.add("18:90:88:a8:94:2b");
        rokRouters.add("b8:9a:2a:06:62:10");
        rokRouters.add("e8:9f:80:59:a9:71");
        rokRouters.add("e8:9f:80:59:a9:72");
        rokRouters.add("18:90:88:ae:71:25");
        rokRouters.add("18:90:88:ae:71:28");
        rokRouters.add("18:90:88:ae:71:2b");
        rokRouters.add("08:36:c9:1e:df:a8");
        rokRouters.add("0e:36:c9:1e:df:a8");
        rokRouters.add("b8:9a:2a:06:80:d3");
        rokRouters.add("b8:9a:2a:06:68:f5");
        rokRouters.add("b8:9a:2a:06:8a:79");
        rokRouters.add("b8:9a:2a:06:8a:d8");
        rokRouters.add("e8:9f:80:59:a9:18");
        rokRouters.add("e8:9f:80:59:a9:17");
        rokRouters.add("e8:9f:80:59:a9:16");
        rokRouters.add("ee:9f:80:59:a9:16");
        rokRouters.add("18:90:88:ae:ce:85");
        rokRouters.add("18:90:88:ae:ce:88");
        rokRouters.add("18:90:88:ae:ce:8b");
    }

    // UPC routers list
    private void createUPCRouterList() {
        upcRouters.add("58:cb:52:d7:b4:d9");
        upcRouters.add("58:cb:52:d7:b5:31");
        upcRouters.add("58:cb:52:d7:bb:61");
        upcRouters.add("58:cb:52:d7:b5:5d");
        upcRouters.add("cc:f4:11:68:d8:33");
        upcRouters.add("cc:f4:11:68:d8:2f");
        upcRouters.add("cc:f4:11:55:87:4c");
        upcRouters.add("cc:f4:11:55:87:50");
        upcRouters.add("c4:41:1e:fa:07:d9");
        upcRouters.add("c4:41:1e:fa:07:da");
        upcRouters.add("c4:41:1e:fa:07:db");
        upcRouters.add("c4:41:1e:fa:3e:ca");
        upcRouters.add("c4:41:1e:fa:3e:cb");
        upcRouters.add("c4:41:1e:fa:3e:cc");
        upcRouters.add("c4:41:1e:f9:f7:03");
        upcRouters.add("c4:41:1e:f9:f7:04");
        upcRouters.add("c4:41:1e:f9:f7:05");
    }

    // Just known RTT routers
    private void createMediaTicRouterList(){
        mediaTicRouters.add("e8:9f:80:59:a9:ee");
        mediaTicRouters.add("e8:9f:80:59:a9:ef");
        mediaTicRouters.add("b8:9a:2a:06:62:10");
        mediaTicRouters.add("e8:9f:80:59:a9:71");
        mediaTicRouters.add("e8:9f:80:59:a9:72");
        mediaTicRouters.add("b8:9a:2a:06:80:d3");
        mediaTicRouters.add("b8:9a:2a:06:68:f5");
        mediaTicRouters.add("b8:9a:2a:06:8a:79");
        mediaTicRouters.add("b8:9a:2a:06:8a:d8");
        mediaTicRouters.add("18:90:88:ae:71:28");
        mediaTicRouters.add("18:90:88:ae:71:2b");
        mediaTicRouters.add("18:90:88:ae:71:25");
    }

    // _____________Singleton__________________
    public static WifiRangingManager getService(Context context){
        // Check if wifi rtt is enabled on this device
        if ( context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE) == null ){
            // Callers must handle null, which means the device exposes no RTT ranging service; no
            // instance is created in that case.
            return null;
        } else{
            // Not synchronized, so calls are expected from one thread, normally the main thread.
            if (wifiRangingManager == null){
                wifiRangingManager = new WifiRangingManager(context);
            }
            return wifiRangingManager;
        }
    }
    // ______________________________________

    /**
     * Start scanning and ranging APs of a specific period
     * @param scanPeriodSec
     */
    public void startScanningAndRanging(int scanPeriodSec){
        // The period is handed to the adapter on every call, even when scanning is already
        // running.
        wifiMeasurementAdapter.setSingleScan(scanPeriodSec);
        // Only the first call posts the ranging runnable; later calls would otherwise post it
        // again and double the ranging rate.
        if (!isWifiScanActivated){
            // Scan on Wi-Fis
            wifiScanner.startWifiScan(scanPeriodSec);
            isWifiScanActivated = true;

            // Start RTT Ranging
            mRangingHandler.postDelayed(mRangingRunnable, 0);
        } else{
            // Change ranging ranging type list to default
            setRangingList(3);
            // On a repeat call with a period other than -1, periodicScan() returns early because
            // its handler already exists, so the new period does not take effect.
            wifiScanner.startWifiScan(scanPeriodSec);
        }
    }

    /**
     * Just check if Wifi scanning is activated
     * @return boolean is scanning activated
     */
    public boolean isWifiScanActivated(){
        return isWifiScanActivated;
    }

    /**
     * Returns the ranging type currently used on the App
     * @return RangingList ranging type
     */
    public RangingList getRangingList() {
        return rangingList;
    }

    /**
     * To know what kind of Wi-Fi's are going to be processed according to its
     * ownership
     * @param listType 3 = Media Tic, 2=UPC, 1=ROK, 0=ALL
     */
    public void setRangingList(int listType) {
        // Any value other than 0..3 falls through without a case and keeps the previous list.
        switch (listType) {
            case 0:
                this.rangingList = RangingList.ALL;
                break;
            case 1:
                this.rangingList = RangingList.ROK;
                break;
            case 2:
                this.rangingList = RangingList.UPC;
                break;
            case 3:
                this.rangingList = RangingList.MEDIA_TIC;
                break;
        }
    }

    /**
     * Add a new mac address to the custom router list, which is ranged in addition to the current ranging list
     * @param newMac
     */
    public void addNewMac(String newMac) {
        // Duplicates are not checked; each copy is stored.
        customRouters.add(newMac);
    }

    /**
     * Handler for scheduling the RTT ranging
     * @param rangingPeriodMs final int time between every Wi-Fi ranging task
     */
    public void setupRttRangingHandler(final int rangingPeriodMs){
        // Ranging runs on the main looper, the same thread as the result callbacks delivered
        // through mainExecutor.
        mRangingHandler = new Handler(Looper.getMainLooper());

        mRangingRunnable = new Runnable() {
            @Override
            public void run() {
                // Range the Wi-Fi's of the current ranging list and reschedule
                rangeWifiList();

                // Reschedules itself, so the loop continues until unregisterListener() removes the
                // callback.
                mRangingHandler.postDelayed(this, rangingPeriodMs);
            }
        };

        // Callbacks from RangingResult, this callback will be executed after every published ranging result
        rangingResultCallback = new RangingResultCallback() {
            @Override
            public void onRangingFailure(int errorCode) {
                Log.w(TAG, "The WiFi-Ranging failed with error code: " + errorCode);
            }

            // This callback is called often during the ranging execution, inside it you start the whole process
            // of properly handling the RTT ranging measurements
            @Override
            public void onRangingResults(List<RangingResult> results) {
                // Convert the successful RTT Measurements and the ones that could not be ranged
                WifiBatch rttBatch = wifiMeasurementAdapter.convertRangingResultsToWifiMeasurement(results);
                // Both conversions get the full result list; the adapter decides which results
                // count as successful.
                WifiBatch notRttBatch = wifiMeasurementAdapter.convertNonRangingResultsToWifiMeasurement(results);

                // Foreach registered ranging listener send it the ranging result and the
                // results that could not be ranged
                for (WifiRangingListener listener: mRangingListeners) {
                    // Empty batches are never forwarded, so listeners only see batches that
                    // hold at least one measurement.
                    if (rttBatch.getMeasurements().size() > 0){
                        listener.onRangingResultReceived(rttBatch);
                    }
                    if (notRttBatch.getMeasurements().size() > 0){
                        listener.onWifiNotRTTReceived(notRttBatch);
                    }
                }
            }
        };

    }

    /**
     * With this method you get ranging measurements one by one, one request per AP.
     */
    public void rangeAllWifiOneByOne(){
        // Once the scanResults has been obtained get Wi-Fi networks which supports RTT
        List<ScanResult> supportingRttScanResults = wifiMeasurementAdapter.getSupportingRttScanResults();

        // Trigger a measurement for each Wi-Fi found
        for (ScanResult scanResult: supportingRttScanResults) {
            rangeSingleWifi(scanResult);
        }
    }

    /**
     * Range a single AP, the results are delivered to the rangingResultCallback
     * @param scanResult
     */
    @SuppressLint("MissingPermission")
    public void rangeSingleWifi(ScanResult scanResult){
        RangingRequest.Builder builder = new RangingRequest.Builder();
        builder.addAccessPoint(scanResult);
        RangingRequest request = builder.build();

        // The permission check only runs on RTT-capable devices; without fine location the request
        // is dropped silently.
        if (isDeviceRttCapable()) {
            // startRanging() will throw if location permissions are not granted
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            rttManager.startRanging(request, mainExecutor, rangingResultCallback);
        }
    }

    /**
     * Loop over all Wi-Fi's found by the Device and only get the ranging measurement for
     *  RangingRequest.getMaxPeers() and send the ranging request to
     * calculate its ranging measurement we can do it agrupating it by the number of possible peers
     */
    @SuppressLint("MissingPermission")
    public void rangePeersWifi(){
        int scanCount = 0;

        RangingRequest.Builder builder = new RangingRequest.Builder();

        for (ScanResult scanResult: wifiMeasurementAdapter.getSupportingRttScanResults()) {
            scanCount++;
            // Only the first getMaxPeers() results are ranged; later ones are counted but never
            // added to the request.
            if (scanCount <= RangingRequest.getMaxPeers()){
                try {
                    builder.addAccessPoint(scanResult);
                } catch (Exception e){
                    Log.i(TAG, "exeption: " + e.getMessage());
                }
            }
        }

        RangingRequest request = builder.build();

        // scanCount counts every RTT-capable result, including skipped ones, so a request is sent
        // whenever any result exists.
        if (scanCount > 0 && isDeviceRttCapable()){
            rttManager.startRanging(request, mainExecutor, rangingResultCallback);
        }
    }

    /**
     * Range all APs, with no filtering criteria but gets it AP in groups
     */
    @SuppressLint("MissingPermission")
    public void rangeAllWifi(){
        int scanCount = 0;
        int sizeOfList = RangingRequest.getMaxPeers();
        float noOfScanResults = wifiMeasurementAdapter.getSupportingRttScanResults().size();
        // Number of requests needed, rounding up; for example, 23 results with 10 peers per
        // request give ceil(2.3) = 3 requests.
        int noOfLists = (int) Math.ceil(noOfScanResults/ sizeOfList);

        for (int i = 1; i <= noOfLists; i++){
            RangingRequest.Builder builder = new RangingRequest.Builder();

            // j only bounds each batch to sizeOfList iterations; the actual index is scanCount -
            // 1, which runs across all batches.
            for (int j = (i-1)*sizeOfList; j < i*sizeOfList ; j++) {
                scanCount++;
                // The last batch reaches past the end of the list; these extra iterations are
                // skipped here.
                if (scanCount <= noOfScanResults){
                    try {
                        ScanResult scanResult = wifiMeasurementAdapter.getSupportingRttScanResults().get(scanCount-1);
                        builder.addAccessPoint(scanResult);
                    } catch (Exception e){
                        Log.i(TAG, "exeption: " + e.getMessage());
                    }
                }
            }

            RangingRequest request = builder.build();

            // scanCount is cumulative, so this is true for every batch once any result exists.
            if (scanCount > 0 && isDeviceRttCapable()){
                rttManager.startRanging(request, mainExecutor, rangingResultCallback);
            }
        }
    }


    /**
     *locate ROK routers only and gets it AP in groups
     */
    @SuppressLint("MissingPermission")
    public void rangeOfficeWifi(){
        int scanCount = 0;
        int sizeOfList = RangingRequest.getMaxPeers();
        float noOfScanResults = wifiMeasurementAdapter.getSupportingRttScanResults().size();
        int noOfLists = (int) Math.ceil(noOfScanResults/ sizeOfList);

        for (int i = 1; i <= noOfLists; i++){
            int addedCount = 0;
            RangingRequest.Builder builder = new RangingRequest.Builder();

            for (int j = (i-1)*sizeOfList; j < i*sizeOfList ; j++) {
                scanCount++;
                if (scanCount <= noOfScanResults){
                    try {
                        ScanResult scanResult = wifiMeasurementAdapter.getSupportingRttScanResults().get(scanCount-1);

                        // BSSIDs are compared as exact strings, so the lowercase colon form in the
                        // lists must match what ScanResult reports.
                        if (rokRouters.contains(scanResult.BSSID)){
                            addedCount++;
                            builder.addAccessPoint(scanResult);
                        }

                    } catch (Exception e){
                        Log.i(TAG, "exeption: " + e.getMessage());
                    }
                }
            }

            RangingRequest request = builder.build();

            // Batches with no office router are not sent, which avoids empty ranging requests.
            if (addedCount > 0 && isDeviceRttCapable()){
                rttManager.startRanging(request, mainExecutor, rangingResultCallback);
            }
        }
    }

    /**
     * Locate routers by using a Predefined List, and gets it AP in groups,
     * depending on the current ranging list used (ALL, ROK, UPC, MEDIA_TIC)
     */
    @SuppressLint("MissingPermission")
    public void rangeWifiList(){
        int scanCount = 0;
        int sizeOfList = RangingRequest.getMaxPeers();
        float noOfScanResults = wifiMeasurementAdapter.getSupportingRttScanResults().size();
        int noOfLists = (int) Math.ceil(noOfScanResults/ sizeOfList);

        for (int i = 1; i <= noOfLists; i++){

            int addedCount = 0;
            RangingRequest.Builder builder = new RangingRequest.Builder();

            for (int j = (i-1)*sizeOfList; j < i*sizeOfList ; j++) {
                scanCount++;
                if (scanCount <= noOfScanResults){
                    try {
                        // The list is fetched again for each element, so a scan update during the
                        // loop can change which entries are read.
                        ScanResult scanResult = wifiMeasurementAdapter.getSupportingRttScanResults().get(scanCount-1);
                        int addedBefore = addedCount;

                        // Check if we have to add it or no depending on the List type chosen
                        if (getRangingList() == RangingList.ROK){
                            if (rokRouters.contains(scanResult.BSSID)){
                                addedCount++;
                                builder.addAccessPoint(scanResult);
                            }
                        } else if(getRangingList() == RangingList.UPC){
                            if (upcRouters.contains(scanResult.BSSID)){
                                addedCount++;
                                builder.addAccessPoint(scanResult);
                            }
                        } else if( getRangingList() == RangingList.MEDIA_TIC){
                            if (mediaTicRouters.contains(scanResult.BSSID)){
                                addedCount++;
                                builder.addAccessPoint(scanResult);
                            }
                        } else{ // All Wi-Fi's
                            addedCount++;
                            builder.addAccessPoint(scanResult);
                        }

                        // If Wi-Fi is on the custom List and not added above, add it
                        if (addedCount == addedBefore && customRouters.contains(scanResult.BSSID)){
                            addedCount++;
                            builder.addAccessPoint(scanResult);
                        }

                    } catch (Exception e){
                        Log.i(TAG, "exeption: " + e.getMessage());
                    }
                }
            }

            RangingRequest request = builder.build();

            // Every batch with a match gets its own startRanging call, all sharing one callback,
            // so onRangingResults can fire several times per pass.
            if (addedCount > 0 && isDeviceRttCapable()){
                rttManager.startRanging(request, mainExecutor, rangingResultCallback);
            }
        }
    }


    /**
     * Checks if device has RTT capabilities
     * @return a boolean
     */
    public boolean isDeviceRttCapable(){
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);
    }

    /**
     * The listener will be added to the set and will receive RTT Measurements
     * @param listener
     */
    public void registerListener(WifiRangingListener listener) {
        // The listener is notified before it is added, so it gets no results during that call.
        listener.onListenerRegistered();
        Log.i(TAG, "add mRangingListeners: " + listener.getClass().getName());

        mRangingListeners.add(listener);
    }

    /**
     * Remove the listener and stop RTT and Wi-Fi scans if there are no more listeners listening.
     * @param listener
     */
    public void unregisterListener(WifiRangingListener listener) {
        mRangingListeners.remove(listener);

        Log.i(TAG, "remove WifiRangingListener: " + listener.getClass().getName());

        for (WifiRangingListener wrl : mRangingListeners) {
            Log.i(TAG, "running WifiRangingListener: " + wrl.getClass().getName());
        }

        /* Stop ranging if there is no listener remaining. */
        if ( (mRangingListeners.size() == 0) && listener != null) {

            wifiScanner.stopWifiScan();
            isWifiScanActivated = false;
            // Stops future ranging passes; requests already sent can still deliver results to the
            // callback.
            mRangingHandler.removeCallbacks(mRangingRunnable);
        }
    }

    /**
     * Hands new scan results to the adapter and forwards them as a batch to every listener
     */
    @Override
    public void onWifiScanResultReceived(List<ScanResult> scanResults) {
        // The adapter is updated before building the batch, so ranging passes after this use the
        // new scan results.
        wifiMeasurementAdapter.handleNewScanResult(scanResults);

        WifiBatch scanBatch = wifiMeasurementAdapter.convertScanResultsToWifiBatch(scanResults);

        for (WifiRangingListener listener: mRangingListeners){
            listener.onWifiScanReceived(scanBatch);
        }
    }
}
