/*
 * Runs the library end to end on a Robolectric device: shadows supply two scanned APs, one RTT
 * result and a GPS fix, then a WifiListener writes rows through ROKDataWriter while
 * WifiRangingManager scans and ranges for six simulated seconds. The log file is printed and
 * checked for the header block, a scan row per AP, a ranging row and the location columns.
 */
package cat.rokubun.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Looper;
import android.os.SystemClock;

import cat.rokubun.core.Singletons;
import cat.rokubun.core.data.gnss.FusedLocationProvider;
import cat.rokubun.core.data.wifi.WifiRangingManager;
import cat.rokubun.core.logger.listeners.WifiListener;
import cat.rokubun.core.logger.writers.ROKDataWriter;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.RangingResultBuilder;

/**
 * The library's example: an app logs Wi-Fi scans and RTT ranging, with its location, to a file.
 * Run it with: mvn -B -ntp test -Dtest=WifiLoggingExample
 */
@RunWith(RobolectricTestRunner.class)
public class WifiLoggingExample {

    private static final String LISTED_AP = "e8:9f:80:59:a9:ee"; // in the default ranging list

    @Before
    public void resetLibraryState() {
        Singletons.reset(); // all tests share one Robolectric sandbox
    }

    @Test
    public void logsWifiScansAndRangingWithLocation() throws Exception {
        // The phone: location permission, Wi-Fi RTT hardware, Wi-Fi on, APs around, a GPS fix.
        Application ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // Office is in the default list and gets ranged; the Cafe SSID holds a comma that the log
        // row drops.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scan(LISTED_AP, "Office", -50, 5180, ScanResult.CHANNEL_WIDTH_80MHZ),
                scan("00:11:22:33:44:55", "Cafe, Bar", -70, 2412, ScanResult.CHANNEL_WIDTH_20MHZ)));
        WifiRttManager rttManager = (WifiRttManager) ctx.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        // 8 of 8 successful measurements passes the success ratio; 4321 mm, 120 and -52 show up in
        // the ranging row.
        shadowOf(rttManager).setRangeResults(Collections.singletonList(
                new RangingResultBuilder(RangingResult.STATUS_SUCCESS, MacAddress.fromString(LISTED_AP),
                        SystemClock.elapsedRealtime(), 4321)
                        .setDistanceStandardDeviation(120).setRssi(-52)
                        .setNumAttemptedMeasurements(8).setNumSuccessfulMeasurements(8).build()));
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.387);
        fix.setLongitude(2.170);
        fix.setAltitude(12.5);
        fix.setAccuracy(4f);
        fix.setTime(System.currentTimeMillis());

        // The app.
        ROKDataWriter writer = new ROKDataWriter(ctx, "wifi");
        // ROKDataWriter is the LineListener into which WifiListener feeds its header and rows.
        WifiListener wifi = new WifiListener(writer, ctx);
        // Fixes come through the fused location client, which here takes them from the
        // LocationManager GPS provider, so the simulated fix below reaches wifi.
        FusedLocationProvider.getService(ctx).requestLocationUpdates(wifi);
        WifiRangingManager.getService(ctx).startScanningAndRanging(5);
        // The fix is simulated after both services start, so rows written later carry it.
        shadowOf(locationManager).simulateLocation(fix); // the GPS reports its fix
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        wifi.unregisterListener();
        // The writer is stopped before its file is read back.
        writer.stopLogging();

        String log = new String(Files.readAllBytes(writer.getFile().toPath()));
        System.out.println(writer.getFile().getAbsolutePath());
        System.out.println(log);
        assertTrue(log.startsWith("# \n# Header Description:"));
        assertTrue(log.contains("# Wifi,ElapsedRealtimeMillis,gpsWeek,gpsSow,MacAddress,Ssid,"));
        // Scan rows leave distance and the column after it empty; 80 is the MHz value of
        // CHANNEL_WIDTH_80MHZ.
        assertTrue(log.contains("," + LISTED_AP + ",Office,,,-50,5180,80,"));
        // The comma of "Cafe, Bar" is gone.
        assertTrue(log.contains(",00:11:22:33:44:55,Cafe Bar,,,-70,2412,20,"));
        // The ranging row keeps the scan's SSID, frequency and width and adds the RTT distance,
        // 120 and RSSI.
        assertTrue(log.contains("," + LISTED_AP + ",Office,4321,120,-52,5180,80,"));
        // Location columns show the provider gps and six decimals.
        assertTrue(log.contains(",gps,41.387000,2.170000,12.500000,"));
    }

    private static ScanResult scan(String bssid, String ssid, int level, int frequency, int width) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = ssid;
        result.level = level;
        result.frequency = frequency;
        result.channelWidth = width;
        // The timestamp is now in microseconds since boot, so each scan is zero seconds old and
        // well inside the two-minute limit.
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }
}
