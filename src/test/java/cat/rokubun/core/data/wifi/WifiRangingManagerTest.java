/*
 * Drives WifiRangingManager, WifiMeasurementAdapter and WifiScanner on a Robolectric device whose
 * Wi-Fi RTT shadow answers ranging requests with a preset list of RangingResult objects, and
 * checks the batches that reach a Recorder listener. Each test resets library singletons, builds
 * ScanResult and RangingResult fixtures, feeds scans to the manager, starts a ranging pass and
 * then runs the main looper so that posted callbacks arrive. The checks cover how scans become
 * rows, which APs get ranged, the success ratio a result needs, how failures become not-ranged
 * batches, pruning of old scans and the start and stop of the periodic loops.
 */
package cat.rokubun.core.data.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Looper;
import android.os.SystemClock;

import cat.rokubun.core.Singletons;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.RangingResultBuilder;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WifiRangingManagerTest {

    private static final String LISTED = "b8:9a:2a:06:62:10";     // in the default ranging list
    private static final String UNLISTED = "02:00:00:00:00:01";

    private Application app;
    /**
     * One Recorder per test instance; managerRanging registers it, so every batch the manager
     * emits during a test lands in its lists.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // Clears library-wide singletons so that a manager built by an earlier test in the same
        // sandbox is not handed back.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
    }

    /**
     * ScanResult.timestamp counts microseconds since boot, so the age in seconds becomes
     * milliseconds, is taken from elapsedRealtime and the result is scaled by 1000; at 300000 ms
     * with ageSeconds 121 this gives 179000000. The width argument is the raw channel width code.
     */
    static ScanResult scan(String bssid, String ssid, int width, long ageSeconds) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = ssid;
        result.level = -61;
        result.frequency = 5240;
        result.channelWidth = width;
        result.timestamp = (SystemClock.elapsedRealtime() - ageSeconds * 1000) * 1000;
        return result;
    }

    /**
     * Every fixture reports 2500 mm with a standard deviation of 80 and RSSI -60; only the status
     * and the measurement counts vary.
     */
    private static RangingResult ranged(String bssid, int status, int attempted, int successful) {
        return new RangingResultBuilder(status, MacAddress.fromString(bssid), SystemClock.elapsedRealtime(), 2500)
                .setDistanceStandardDeviation(80).setRssi(-60)
                .setNumAttemptedMeasurements(attempted).setNumSuccessfulMeasurements(successful).build();
    }

    /**
     * The results are set on the RTT shadow before the manager is fetched, and the same list
     * answers each later ranging request until a test replaces it.
     */
    private WifiRangingManager managerRanging(RangingResult... results) {
        WifiRttManager rtt = (WifiRttManager) app.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        shadowOf(rtt).setRangeResults(Arrays.asList(results));
        WifiRangingManager manager = WifiRangingManager.getService(app);
        manager.registerListener(recorder);
        return manager;
    }

    /**
     * Ranging results arrive through the main looper, so checks on the ranging and notRanged lists
     * come only after this runs the pending tasks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noManagerWithoutTheRttService() {
        shadowOf(app).setSystemService(Context.WIFI_RTT_RANGING_SERVICE, null);
        assertNull(WifiRangingManager.getService(app));
    }

    @Test
    public void scanRowsMapChannelWidthsStripCommasAndUseMilliseconds() {
        WifiRangingManager manager = managerRanging();
        List<ScanResult> scans = new ArrayList<>();
        for (int code = 0; code <= 5; code++) {
            scans.add(scan("02:00:00:00:00:1" + code, "a,b,c", code, 0));
        }
        // 123456789 microseconds must become 123456 ms; the division truncates and drops the
        // trailing 789.
        scans.get(0).timestamp = 123_456_789L;

        manager.onWifiScanResultReceived(scans);

        List<WifiMeasurement> rows = recorder.scans.get(0).getMeasurements();
        // MHz expected for codes 0 to 5 in turn; code 5 maps to -1.
        int[] widths = {20, 40, 80, 160, 8080, -1};
        for (int i = 0; i < widths.length; i++) {
            assertEquals(widths[i], rows.get(i).getChannelWidth());
        }
        assertEquals("abc", rows.get(0).getSsid());
        assertEquals(123_456L, rows.get(0).getElapsedRealtimeMillis());
        assertEquals(0, rows.get(0).getDistanceMm());
    }

    @Test
    public void rangingTakesOnlyApsOfTheChosenList() {
        WifiRangingManager manager = managerRanging(ranged(UNLISTED, RangingResult.STATUS_SUCCESS, 10, 10));
        manager.onWifiScanResultReceived(Collections.singletonList(scan(UNLISTED, "guest", 1, 0)));

        // Under the default MEDIA_TIC list UNLISTED is not ranged, so no batch comes although the
        // shadow holds a success for it.
        manager.rangeWifiList();
        idle();
        assertEquals(WifiRangingManager.RangingList.MEDIA_TIC, manager.getRangingList());
        assertTrue(recorder.ranging.isEmpty());

        manager.setRangingList(0);
        manager.rangeWifiList();
        idle();
        assertEquals(1, recorder.ranging.size());

        // List 3 ranges MACs added with addNewMac; the row joins the 2500 mm distance with the
        // SSID and the 40 MHz width of code 1 from the earlier scan.
        manager.setRangingList(3);
        manager.addNewMac(UNLISTED);
        manager.rangeWifiList();
        idle();
        assertEquals(2, recorder.ranging.size());
        WifiMeasurement row = recorder.ranging.get(1).getMeasurements().get(0);
        assertEquals(UNLISTED, row.getBssid());
        assertEquals("guest", row.getSsid());
        assertEquals(2500, row.getDistanceMm());
        assertEquals(40, row.getChannelWidth());
    }

    @Test
    public void rangingPassesOnlyAboveEightyPercentAndFailuresBecomeNotRangedBatches() {
        String other = "b8:9a:2a:06:80:d3";
        // LISTED succeeds 9 of 10 times (90%), other 8 of 10 (exactly 80%), UNLISTED fails with no
        // measurements.
        WifiRangingManager manager = managerRanging(
                ranged(LISTED, RangingResult.STATUS_SUCCESS, 10, 9),
                ranged(other, RangingResult.STATUS_SUCCESS, 10, 8),
                ranged(UNLISTED, RangingResult.STATUS_FAIL, 0, 0));
        manager.onWifiScanResultReceived(Arrays.asList(
                scan(LISTED, "office", 0, 0), scan(other, "lab", 0, 0)));
        manager.addNewMac(UNLISTED);

        manager.rangeWifiList();
        idle();
        // Only the 90% result becomes a row, so a ratio of exactly 80% is not enough.
        assertEquals(1, recorder.ranging.size());
        assertEquals(1, recorder.ranging.get(0).getMeasurements().size());
        assertEquals(LISTED, recorder.ranging.get(0).getMeasurements().get(0).getBssid());
        assertTrue("a failure for an AP not scanned is dropped", recorder.notRanged.isEmpty());

        // Now a failed ranging of an AP of the last scan.
        WifiRttManager rtt = (WifiRttManager) app.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        // A failure for LISTED, which the last scan holds, yields a not-ranged row with that
        // scan's SSID, RSSI and frequency and zero distance, and no new ranging batch.
        shadowOf(rtt).setRangeResults(Collections.singletonList(ranged(LISTED, RangingResult.STATUS_FAIL, 0, 0)));
        manager.rangeWifiList();
        idle();
        assertEquals(1, recorder.ranging.size());
        WifiMeasurement row = recorder.notRanged.get(0).getMeasurements().get(0);
        assertEquals(LISTED, row.getBssid());
        assertEquals("office", row.getSsid());
        assertEquals(-61, row.getRssi());
        assertEquals(5240, row.getFrequency());
        assertEquals(0, row.getDistanceMm());
    }

    @Test
    public void scansOlderThanTwoMinutesArePrunedOnlyInPeriodicMode() {
        // Moving the clock 5 minutes ahead keeps elapsedRealtime minus 121 s positive for the
        // older fixture.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        WifiMeasurementAdapter periodic = new WifiMeasurementAdapter();
        periodic.setSingleScan(5);
        WifiMeasurementAdapter single = new WifiMeasurementAdapter();
        single.setSingleScan(-1);
        for (WifiMeasurementAdapter adapter : Arrays.asList(periodic, single)) {
            // One scan 121 s old and one 119 s old sit either side of the two-minute limit;
            // periodic mode keeps only the newer one, single-scan mode keeps both.
            adapter.handleNewScanResult(Arrays.asList(scan(LISTED, "old", 0, 121), scan(UNLISTED, "new", 0, 119)));
        }

        assertEquals(1, periodic.getSupportingRttScanResults().size());
        assertEquals(UNLISTED, periodic.getSupportingRttScanResults().get(0).BSSID);
        assertEquals(2, single.getSupportingRttScanResults().size());
    }

    @Test
    public void periodicScanningRangesEverySecondUntilTheLastListenerLeaves() {
        WifiRangingManager manager = managerRanging(ranged(LISTED, RangingResult.STATUS_SUCCESS, 10, 10));
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Collections.singletonList(scan(LISTED, "office", 2, 0)));

        // After 3.5 s one scan has come, and the ranging passes at 1, 2 and 3 s each gave a batch.
        manager.startScanningAndRanging(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(1, recorder.scans.size());
        assertEquals(3, recorder.ranging.size());   // the pass at 0 s ran before the scan came

        // Dropping the only listener stops both loops: a listener added later gets nothing in 10 s
        // and the old counts stay put.
        manager.unregisterListener(recorder);
        Recorder again = new Recorder();
        manager.registerListener(again);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, recorder.scans.size());
        assertEquals(3, recorder.ranging.size());
        assertTrue(again.scans.isEmpty());

        // Started again after the stop, both loops run again.
        manager.startScanningAndRanging(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(1, again.scans.size());
        assertTrue(again.ranging.size() >= 3);
    }

    @Test
    public void periodicScanningStartedWithWifiOffEndsAtStop() {
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is off at start; after stopWifiScan no scan list reaches the callback even once
        // Wi-Fi is turned on for the 11 s run.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setScanResults(Collections.singletonList(scan(LISTED, "office", 0, 0)));
        List<List<ScanResult>> seen = new ArrayList<>();
        WifiScanner scanner = new WifiScanner(app, seen::add);

        scanner.startWifiScan(5);
        idle();
        scanner.stopWifiScan();
        wifi.setWifiEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(seen.isEmpty());
    }

    /**
     * Keeps each batch in arrival order, one list per callback type; registration callbacks do
     * nothing.
     */
    static class Recorder implements WifiRangingListener {
        final List<WifiBatch> scans = new ArrayList<>();
        final List<WifiBatch> ranging = new ArrayList<>();
        final List<WifiBatch> notRanged = new ArrayList<>();

        @Override public void onListenerRegistered() { }
        @Override public void onListenerUnregistered() { }
        @Override public void onWifiScanReceived(WifiBatch batch) { scans.add(batch); }
        @Override public void onRangingResultReceived(WifiBatch batch) { ranging.add(batch); }
        @Override public void onWifiNotRTTReceived(WifiBatch batch) { notRanged.add(batch); }
    }
}
