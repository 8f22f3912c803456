/*
 * Checks the logging side: WifiListener turning Wi-Fi batches and the last location into CSV
 * lines, ROKDataWriter choosing a folder and file name and writing its header block,
 * DefaultLoggingFolder creating folders, and UNIQUE_ID keeping an install ID in shared
 * preferences. Each test resets library singletons first, and the writer tests read the written
 * file back to compare it line by line.
 */
package cat.rokubun.core.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;

import cat.rokubun.core.Singletons;
import cat.rokubun.core.data.gnss.computation.GnssMeasurementEventConverter;
import cat.rokubun.core.data.gnss.computation.GpsTime;
import cat.rokubun.core.data.location.Location;
import cat.rokubun.core.data.wifi.WifiBatch;
import cat.rokubun.core.data.wifi.WifiMeasurement;
import cat.rokubun.core.logger.listeners.LineListener;
import cat.rokubun.core.logger.listeners.WifiListener;
import cat.rokubun.core.logger.writers.DefaultLoggingFolder;
import cat.rokubun.core.logger.writers.ROKDataWriter;
import cat.rokubun.core.logger.writers.UNIQUE_ID;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiLogTest {

    private Application app;

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void rowsCarryGpsTimeAndTheLastLocationAndLeaveAZeroDistanceEmpty() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
        List<String> lines = new ArrayList<>();
        // Header lines are stored with an H: prefix so the check can tell them from rows.
        WifiListener wifi = new WifiListener(new LineListener() {
            @Override public void onHeader(String header) { lines.add("H:" + header); }
            @Override public void onNewLineReceived(String newLine) { lines.add(newLine); }
        }, app);
        // This location is copied into each later row, printed as provider, latitude, longitude,
        // altitude, then 1.5 before 5, all with six decimals.
        wifi.onLocationChanged(new Location(7_000L, "fused", 41.5, 2.25, 100.0, 5f, 1.5f));
        long week = 2345;
        // The epoch is week 2345 plus 3600.7 s; rows show gpsSow 3600, so the fraction is dropped.
        GpsTime epoch = new GpsTime(week * GnssMeasurementEventConverter.ROK_CT_WEEK2NANOSECONDS + 3_600_700_000_000L);

        // The zero distance leaves both the distance column and the one after it empty, giving
        // ",,,", while the ranging row with 1500 prints both.
        wifi.onWifiScanReceived(new WifiBatch(epoch, Arrays.asList(
                new WifiMeasurement(900L, "aa:bb:cc:dd:ee:ff", "home", 0, 75, -40, 1, 2437, 20, 0, 0))));
        wifi.onRangingResultReceived(new WifiBatch(epoch, Arrays.asList(
                new WifiMeasurement(901L, "aa:bb:cc:dd:ee:ff", "home", 1500, 75, -41, 1, 2437, 20, 8, 7))));

        // The header reaches the LineListener before the first row.
        assertTrue(lines.get(0).startsWith("H:Wifi,ElapsedRealtimeMillis,gpsWeek,gpsSow,MacAddress,"));
        assertEquals("Wifi,900,2345,3600,aa:bb:cc:dd:ee:ff,home,,,-40,2437,20,fused,41.500000,2.250000,"
                + "100.000000,1.500000,5.000000,1,0,0", lines.get(1));
        assertEquals("Wifi,901,2345,3600,aa:bb:cc:dd:ee:ff,home,1500,75,-41,2437,20,fused,41.500000,2.250000,"
                + "100.000000,1.500000,5.000000,1,8,7", lines.get(2));
    }

    @Test
    public void logFileGoesToTheAppFilesFolderWhenStorageIsNotMountedWithTheHeaderBlock() throws Exception {
        // With external storage removed, the file goes under the app's files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The file name holds the start time to the second in UTC, so this is cut down to a whole
        // second before comparing.
        long before = System.currentTimeMillis() / 1000 * 1000;

        ROKDataWriter writer = new ROKDataWriter(app, "x");
        writer.onHeader("Wifi,A,B");
        writer.onNewLineReceived("Wifi,1,2");
        writer.stopLogging();

        File file = writer.getFile();
        assertEquals(new File(app.getFilesDir(), "jrcore/data"), file.getParentFile());
        String name = file.getName();
        assertTrue(name, name.matches("x_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.txt"));
        // Drops the "x_" prefix and ".txt" suffix to parse the stamp.
        long stamp = utc.parse(name.substring(2, name.length() - 4)).getTime();
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
        String id = UNIQUE_ID.uniqueID;
        // The device line, the install ID and the header passed to onHeader are each wrapped in "#
        // " lines; data lines follow with no prefix.
        String[] expected = {"# ", "# Header Description:", "# ",
                "# Version: null Platform: 15 Manufacturer: robolectric Model: robolectric",
                "# Id: " + id, "# ", "# Wifi,A,B", "# ", "Wifi,1,2"};
        assertEquals(Arrays.asList(expected), Files.readAllLines(file.toPath()));
    }

    @Test
    public void logFileGoesToDocumentsWhenStorageIsMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a prefix the file name starts with log_, and the file is not empty although no
        // line was logged.
        ROKDataWriter writer = new ROKDataWriter(app);
        writer.stopLogging();
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        assertEquals(new File(documents, "jrcore/data"), writer.getFile().getParentFile());
        assertTrue(writer.getFile().getName().startsWith("log_"));
        assertTrue(writer.getFile().length() > 0);
    }

    @Test
    public void foldersExistWhereTheySay() {
        // getDefaultFolder gives an existing JrCore directory; getInternalWalsFolder gives
        // root/temp for temp and root/wals for the other name tried, creating both.
        File root = DefaultLoggingFolder.getDefaultFolder();
        assertTrue(root.isDirectory());
        assertEquals("JrCore", root.getName());

        File temp = DefaultLoggingFolder.getInternalWalsFolder("temp");
        assertEquals(new File(root, "temp"), temp);
        assertTrue(temp.isDirectory());
        assertTrue(new File(root, "wals").isDirectory());
        assertEquals(new File(root, "wals"), DefaultLoggingFolder.getInternalWalsFolder("other"));
    }

    @Test
    public void installIdIsStableAcrossCallsAndRestarts() {
        UNIQUE_ID.getInstance(app);
        String id = UNIQUE_ID.uniqueID;
        // The ID is 10 characters long and a second call keeps it.
        assertEquals(10, id.length());
        UNIQUE_ID.getInstance(app);
        assertEquals(id, UNIQUE_ID.uniqueID);

        Singletons.reset();      // the process restarts; the preferences stay
        UNIQUE_ID.getInstance(app);
        assertEquals(id, UNIQUE_ID.uniqueID);

        // Clearing the PREF_UNIQUE_ID preferences, opened private with mode 0, and resetting makes
        // a new ID.
        app.getSharedPreferences("PREF_UNIQUE_ID", 0).edit().clear().commit();
        Singletons.reset();      // a new install
        UNIQUE_ID.getInstance(app);
        assertNotEquals(id, UNIQUE_ID.uniqueID);
    }
}
