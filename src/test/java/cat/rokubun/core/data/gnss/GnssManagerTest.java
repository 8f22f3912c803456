/*
 * Tests GnssManager with measurement events injected through the LocationManager shadow. It covers
 * fan-out to GNSS, batch and raw-event listeners, dropping epochs that are too early or out of
 * order, the fix flag and the clock offset, when the platform callback stops, navigation callback
 * registration, and the dialog shown when GPS is off. Event times are set relative to the device
 * clock read as GPS time, because the manager compares them with its own start time.
 */
package cat.rokubun.core.data.gnss;

import static cat.rokubun.core.GnssEvents.L1;
import static cat.rokubun.core.GnssEvents.L5;
import static cat.rokubun.core.GnssEvents.event;
import static cat.rokubun.core.GnssEvents.measurement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import cat.rokubun.core.Singletons;
import cat.rokubun.core.data.gnss.android.AndroidBatchListener;
import cat.rokubun.core.data.gnss.android.AndroidGnssBatch;
import cat.rokubun.core.data.gnss.computation.GnssMeasurementEventConverter;
import cat.rokubun.core.data.gnss.computation.GpsTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GnssManagerTest {

    /**
     * One second in nanoseconds, the unit every GPS time here uses.
     */
    private static final long SECOND = 1_000_000_000L;

    private Application app;
    private LocationManager locationManager;
    private final Recorder gnss = new Recorder();
    private final List<AndroidGnssBatch> androidBatches = new ArrayList<>();
    /**
     * Collects each batch given to the AndroidBatchListener that is registered alongside a
     * GnssListener.
     */
    private final AndroidBatchListener batchListener = androidBatches::add;

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Delivery is posted to the main looper, so the looper must be idled before any assertion can
     * see the event.
     */
    private void send(GnssMeasurementsEvent event) {
        shadowOf(locationManager).simulateGnssMeasurementsEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device clock as nanoseconds since the GPS epoch, leap seconds included; injected epochs
     * are offsets from this value.
     */
    private static long now() {
        return GpsTime.now().getNanosSinceGpsEpoch();
    }

    @Test
    public void measurementEventReachesEveryListenerAsBatchAndRawEvent() {
        GnssManager manager = GnssManager.getService(app);
        List<AndroidGnssBatch> registeredLater = new ArrayList<>();
        manager.registerListener(gnss, batchListener);
        // Although registered after the first listener, this one must receive the same batch
        // object.
        manager.registerAndroidListener(registeredLater::add);
        assertFalse(GnssManager.hasGnssFix());

        // Two seconds ahead keeps the epoch after the manager's start and gives a known
        // receiver-to-device offset.
        long gpsNanos = now() + 2 * SECOND;
        GnssMeasurementsEvent event = event(gpsNanos,
                measurement(GnssStatus.CONSTELLATION_GPS, 5, L1),
                measurement(GnssStatus.CONSTELLATION_GPS, 5, L5),
                measurement(GnssStatus.CONSTELLATION_GALILEO, 11, L1));
        send(event);

        assertEquals(1, gnss.registered);
        assertEquals(Arrays.asList(event), gnss.events);
        AndroidGnssBatch batch = gnss.batches.get(0);
        assertSame(batch, androidBatches.get(0));
        assertSame(batch, registeredLater.get(0));
        // G5 on two bands counts once as a satellite and twice as an observable.
        assertEquals(2, batch.getNumberOfSatellites());
        // Observables count satellite and band pairs: G5 on L1, G5 on L5 and E11 on L1 make 3.
        assertEquals(3, batch.getNumberOfObservables());
        assertEquals(new HashSet<>(Arrays.asList('G', 'E')), batch.getConstellations());
        // The Galileo measurement on the L1 frequency is named E1, so the same carrier gets a
        // different band name in each constellation.
        assertEquals(new HashSet<>(Arrays.asList("L1", "L5", "E1")), batch.getBands());
        assertEquals(gpsNanos, batch.getEpoch().getNanosSinceGpsEpoch());
        GpsTime epoch = new GpsTime(gpsNanos);
        assertEquals(Integer.valueOf(epoch.getGpsWeek()), batch.getWeekSOWPair().first);
        // The pair's second value is nanoseconds into the week, not seconds; for a non-negative
        // gpsNanos, % gives the same result as the floorMod in GpsTime.
        assertEquals(gpsNanos % GnssMeasurementEventConverter.ROK_CT_WEEK2NANOSECONDS,
                batch.getWeekSOWPair().second, 0);
        assertTrue(GnssManager.hasGnssFix());
        // The receiver clock runs two seconds ahead of the device clock.
        assertEquals(2.0 * SECOND, GnssManager.mOffsetClockInNanoSeconds, 0.5 * SECOND);
    }

    @Test
    public void dropsPreStartAndStaleEpochsButNotTheWeekRollover() {
        GnssManager.getService(app).registerListener(gnss);
        // The first nanosecond of the next GPS week: if now() falls in week w, this is (w + 1) ×
        // the week length, up to a week ahead of the device clock.
        long weekStart = (GpsTime.now().getGpsWeek() + 1L) * GnssMeasurementEventConverter.ROK_CT_WEEK2NANOSECONDS;

        // Ten seconds behind the device clock puts this epoch before the manager started, so it is
        // dropped.
        send(event(now() - 10 * SECOND));           // before the manager started
        send(event(weekStart - SECOND));             // last second of the week
        // Kept even though its time of week (1 s) is below the previous one (604 799 s), so epochs
        // are ordered by full GPS time.
        send(event(weekStart + SECOND));             // first second of the next week
        // This epoch is after the start but earlier than the one kept just before, so it is
        // dropped.
        send(event(weekStart));                      // behind the last batch

        // Only the two epochs on either side of the rollover survive, in arrival order.
        assertEquals(2, gnss.batches.size());
        assertEquals(weekStart - SECOND, gnss.batches.get(0).getEpoch().getNanosSinceGpsEpoch());
        assertEquals(weekStart + SECOND, gnss.batches.get(1).getEpoch().getNanosSinceGpsEpoch());
    }

    @Test
    public void lastUnregisterStopsMeasurementsAndTheFix() {
        GnssManager manager = GnssManager.getService(app);
        Recorder other = new Recorder();
        manager.registerListener(gnss, batchListener);
        manager.registerListener(other);
        send(event(now() + SECOND));

        // Removing one of two listeners leaves the platform callback running for the other.
        manager.unregisterListener(other);
        send(event(now() + 2 * SECOND));
        assertEquals(1, other.batches.size());
        assertEquals(2, gnss.batches.size());
        assertTrue(GnssManager.hasGnssFix());

        // Removing the last GnssListener also silences the batch listener registered with it and
        // clears the fix flag.
        manager.unregisterListener(gnss);
        send(event(now() + 3 * SECOND));
        assertEquals(2, gnss.batches.size());
        assertEquals(2, androidBatches.size());
        assertFalse(GnssManager.hasGnssFix());

        List<AndroidGnssBatch> more = new ArrayList<>();
        AndroidBatchListener moreListener = more::add;
        manager.registerListener(gnss, moreListener);
        send(event(now() + 4 * SECOND));
        // unregisterListeners removes the GnssListener and the batch listener together, with the
        // same effect as removing the last listener.
        manager.unregisterListeners(gnss, moreListener);
        assertFalse(GnssManager.hasGnssFix());
        send(event(now() + 5 * SECOND));
        assertEquals(3, gnss.batches.size());
        assertEquals(1, more.size());
    }

    @Test
    public void unregisterGnssListenerKeepsTheCallbackAndStopEndsIt() {
        GnssManager manager = GnssManager.getService(app);
        Recorder other = new Recorder();
        manager.registerListener(gnss, batchListener);
        manager.registerListener(other);

        // Only this listener is removed; the measurement callback stays on for the other one.
        manager.unregisterGnssListener(other);
        send(event(now() + SECOND));
        assertEquals(0, other.batches.size());
        assertEquals(1, gnss.batches.size());

        // stop ends delivery to every listener, batch listeners included, and clears the fix.
        manager.stop();
        send(event(now() + 2 * SECOND));
        assertEquals(1, gnss.batches.size());
        assertEquals(1, androidBatches.size());
        assertFalse(GnssManager.hasGnssFix());
    }

    @Test
    public void navigationCallbackIsRegisteredWithLocationManager() throws Exception {
        GnssNavigationMessage.Callback callback = new GnssNavigationMessage.Callback() { };
        GnssManager.getService(app).registerAndroidNavigationListener(callback);

        // Reads LocationManager's internal navigation-listener transport map by reflection, so the
        // test depends on the framework's private field names in the sandbox.
        Object transports = ReflectionHelpers.getStaticField(
                Class.forName("android.location.LocationManager$GnssLazyLoader"), "sGnssNavigationListeners");
        Map<?, ?> registrations = ReflectionHelpers.getField(transports, "mRegistrations");
        // The map is keyed by the callback object, so containsKey shows that the callback reached
        // LocationManager.
        assertTrue(registrations.containsKey(callback));
    }

    @Test
    public void gpsOffAsksToActivateLocationAndOpensTheSettings() {
        // With GPS disabled, getService takes the path that asks the user to turn location on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An AppCompat AlertDialog needs an AppCompat theme on its context, or creating the dialog
        // throws.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);

        GnssManager.getService(activity);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings activity is started from a posted task, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Records what a GnssListener is told. */
    private static class Recorder implements GnssListener {
        /**
         * Counts onListenerRegistered calls; the first test expects exactly one for one
         * registration.
         */
        int registered;
        final List<GnssMeasurementsEvent> events = new ArrayList<>();
        final List<AndroidGnssBatch> batches = new ArrayList<>();

        @Override public void onListenerRegistered() { registered++; }
        @Override public void onGnssRawMeasurementEvent(GnssMeasurementsEvent event) { events.add(event); }
        @Override public void onGnssObservableBatchReceived(AndroidGnssBatch batch) { batches.add(batch); }
        @Override public void onStatusChanged(int status) { }
        @Override public void onListenerUnregistered() { }
    }
}
