/*
 * Tests SensorsCoreManager with sensors and events injected through Robolectric's SensorManager
 * shadow, with time driven by the main looper. Samples flow only while a GNSS fix exists and fine
 * location is granted, and they are stamped in GPS time from the receiver clock. Noise reports
 * arrive every ten seconds. Static flags are reset before each test because every new measurement
 * reads them.
 */
package cat.rokubun.core.data.sensors;

import static cat.rokubun.core.GnssEvents.event;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;

import cat.rokubun.core.Singletons;
import cat.rokubun.core.data.gnss.GnssListener;
import cat.rokubun.core.data.gnss.GnssManager;
import cat.rokubun.core.data.gnss.android.AndroidGnssBatch;
import cat.rokubun.core.data.gnss.computation.GpsTime;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorsCoreManagerTest {

    private Application app;
    private SensorManager sensorManager;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Sensors must be added before the manager is built, since the flags test shows the sensor set
     * is recorded at construction.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    private void sense(Sensor sensor, float... values) {
        // Only listeners already registered with the SensorManager receive the event.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /**
     * Advances the looper clock and runs every task due in that span, which is what drives the
     * manager's sampling.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A GNSS receiver whose clock is one second ahead of the device gives the fix. */
    private void gnssFix() {
        // A GnssListener must be registered for GnssManager to deliver measurements and set its
        // fix flag; this listener ignores everything it gets.
        GnssManager.getService(app).registerListener(new GnssListener() {
            @Override public void onListenerRegistered() { }
            @Override public void onGnssRawMeasurementEvent(android.location.GnssMeasurementsEvent event) { }
            @Override public void onGnssObservableBatchReceived(AndroidGnssBatch batch) { }
            @Override public void onStatusChanged(int status) { }
            @Override public void onListenerUnregistered() { }
        });
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // One second ahead, so the epoch is accepted after the manager's start and the
        // receiver-to-device offset is about 1 s.
        shadowOf(locationManager).simulateGnssMeasurementsEvent(
                event(GpsTime.now().getNanosSinceGpsEpoch() + 1_000_000_000L));
        // pass(0) runs the posted delivery without moving time.
        pass(0);
    }

    @Test
    public void averagedSamplesInGpsTimeWhileAFixExistsAndNoiseEveryTenSeconds() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_GYROSCOPE);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor barometer = addSensor(Sensor.TYPE_PRESSURE);
        addSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        SensorsCoreManager manager = new SensorsCoreManager(app, new ArrayList<>());
        manager.registerListener(recorder);
        sense(accelerometer, 2f, 4f, 6f);
        sense(barometer, 1000f);

        // Half a second of sensor data without a fix must yield no samples.
        pass(500);
        assertEquals(1, recorder.registered);
        assertTrue(recorder.samples.isEmpty());

        gnssFix();
        pass(100);
        // The first sample comes within 100 ms of the fix.
        assertEquals(1, recorder.samples.size());
        SensorsMeasurement sample = recorder.samples.get(0);
        // Averaged with the empty sample before it.
        assertArrayEquals(new float[] {1f, 2f, 3f}, sample.getAcceleration(), 0f);
        assertEquals(500f, sample.getPressure(), 0f);
        double expected = GpsTime.now().getNanosSinceGpsEpoch() + 1e9;
        // The stamp is device time plus the roughly 1 s receiver offset, checked to within 0.2 s.
        assertEquals(expected, sample.getmGpsTimestampInNanoSeconds(), 2e8);
        assertEquals(Integer.valueOf(new GpsTime((long) expected).getGpsWeek()), sample.getmGpsWeekSecond().first);
        // The flags value expected when all five sensor types are present.
        assertEquals(0x1F, sample.getmFlags());

        // 500 + 100 + 9400 = 10 000 ms since registration, so exactly one noise report is due; at
        // about one sample per 100 ms, at least 90 samples are expected.
        pass(9400);
        assertTrue(recorder.samples.size() >= 90);
        assertEquals(1, recorder.noise.size());
        assertEquals(300.0f, recorder.noise.get(0).getmAccelerationPsd(), 0f);
        assertEquals(0.01f, recorder.noise.get(0).getmRotationPsd(), 0f);

        // After unregistering, another second must bring no new samples.
        manager.unregisterListener(recorder);
        int sent = recorder.samples.size();
        pass(1000);
        assertEquals(sent, recorder.samples.size());
    }

    @Test
    public void aListenerRegisteredAgainGetsNoiseEveryTenSecondsOnly() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorsCoreManager manager = new SensorsCoreManager(app, new ArrayList<>());
        manager.registerListener(recorder);
        // At 5 s the listener is removed and added back. After 10 more seconds (15 s in all) only
        // one noise report is expected, so registering again must not start a second ten-second
        // schedule.
        pass(5000);
        manager.unregisterListener(recorder);
        manager.registerListener(recorder);

        pass(10_000);
        assertEquals(1, recorder.noise.size());
    }

    @Test
    public void flagsTellWhichSensorsThereAre() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_PRESSURE);
        // Built only for its effect on the static flags; the instance is discarded.
        new SensorsCoreManager(app, new ArrayList<>());
        assertEquals(0x12, SensorsCoreManager.getSensorsFlags());
        // A new SensorsMeasurement picks up the static flags, which is why Singletons resets them
        // between tests.
        assertEquals(0x12, new SensorsMeasurement().getmFlags());
    }

    @Test
    public void listenerWithoutFineLocationPermissionGetsNothing() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        SensorsCoreManager manager = new SensorsCoreManager(app, new ArrayList<>());
        manager.registerListener(recorder);
        gnssFix();
        pass(10_100);
        // Registration is still acknowledged, but without the permission no samples or noise
        // arrive, even with a fix and 10.1 s elapsed.
        assertEquals(1, recorder.registered);
        assertTrue(recorder.samples.isEmpty());
        assertTrue(recorder.noise.isEmpty());
    }

    private static class Recorder implements SensorsListener {
        /**
         * Counts onListenerRegistered calls; both tests that check it expect exactly one.
         */
        int registered;
        final List<SensorsMeasurement> samples = new ArrayList<>();
        final List<SensorsMeasurementNoise> noise = new ArrayList<>();

        @Override public void onSensorsInformationReceived(SensorsMeasurement measurement) { samples.add(measurement); }
        @Override public void onSensorsNoiseInformationReceived(SensorsMeasurementNoise n) { noise.add(n); }
        @Override public void onListenerRegistered() { registered++; }
        @Override public void onListenerUnregistered() { }
    }
}
