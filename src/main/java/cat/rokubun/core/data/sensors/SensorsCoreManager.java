/*
 * Collects accelerometer, gyroscope, magnetometer, pressure and humidity readings and pushes them
 * to a shared list of SensorsListener objects on two main-looper timers. The first
 * registerListener call creates one SensorEventListener that overwrites the latest reading of each
 * type in mSensorsMeasurement, and it starts both timers. Every 100 ms, while GnssManager reports
 * a fix, that sample is stamped with GPS time, averaged with the previously sent one and
 * delivered. Every 10 s a default noise object is delivered. A static flags byte records which
 * sensors the device has and is copied into each measurement and noise object; once
 * unregisterListener empties the list, sensors and timers stop.
 */
package cat.rokubun.core.data.sensors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import cat.rokubun.core.data.gnss.GnssManager;
import cat.rokubun.core.data.gnss.computation.GpsTime;

import java.util.ArrayList;

public class SensorsCoreManager {

    // 100ms between every measurement
    private static final int MAX_SAMPLING_PERIOD_US = 100000;
    /**
     * Delay between runs of the sample timer, matching the 100000 µs report latency passed when
     * sensors are registered.
     */
    private static final int MAX_SAMPLING_PERIOD_MS = 100;
    // 10s between every measurement for system noise
    private static final int MAX_SAMPLING_PERIOD_NOISE_MS = 10000;
    private static final int MAX_SAMPLING_PERIOD_NOISE_US = 10000000;

    private final SensorManager mSensorManager;
    /**
     * Caller-supplied list held by reference: registerListener and unregisterListener change it in
     * place, so the caller sees the same membership.
     */
    private final ArrayList<SensorsListener> mListeners;
    private final Context mContext;
    /**
     * Non-null only while collection is running; registerListener and unregisterListener test it
     * so that start and stop each happen once.
     */
    private SensorEventListener mSensorListener;
    private SensorsMeasurement mSensorsMeasurement;
    /**
     * Last sample sent. It starts at zeros, so the first sample sent is the reading halved:
     * acceleration 9.8 goes out as 4.9.
     */
    private SensorsMeasurement mLastSensorsMeasurement;
    private final Handler mSendSensorsMeasurementHandler;
    private final Runnable mSendSensorsMeasurementRunnable;
    private final Handler mSendSensorsNoiseMeasurementHandler;
    private final Runnable mSendSensorsNoiseMeasurementRunnable;
    private final int mAccelerometerSensorType;
    private final int mRotationSensorType;
    private final int mMagneticFieldSensorType;

    /**
     * One bit per sensor kind; a device with accelerometer, gyroscope and barometer ends with 0x10
     * | 0x08 | 0x02 = 0x1A.
     */
    private static final byte FLAG_ACCELEROMETER = 0x10;
    private static final byte FLAG_GYROSCOPE = 0x08;
    private static final byte FLAG_MAGNETOMETER = 0x04;
    private static final byte FLAG_BAROMETER = 0x02;
    private static final byte FLAG_HUMIDITY = 0x01;
    /**
     * Static, so all instances share it; bits are only ever set, never cleared, and measurement
     * objects read it when constructed.
     */
    private static byte mFlags = 0x00;

    public SensorsCoreManager(Context context, ArrayList<SensorsListener> listeners) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mContext = context;
        mListeners = listeners;
        mSendSensorsMeasurementHandler = new Handler(Looper.getMainLooper());
        mSendSensorsMeasurementRunnable = new Runnable() {
            @Override
            public void run() {
                if (GnssManager.hasGnssFix()) {
                    // GPS time now plus the clock offset in nanoseconds, kept as a double and used
                    // for both the sent sample and its copy.
                    double currentTimestampInNanos = GpsTime.now().getNanosSinceGpsEpoch() +
                            GnssManager.mOffsetClockInNanoSeconds;
                    mSensorsMeasurement.setmTimestamp(currentTimestampInNanos);
                    // Moves halfway toward the newest reading: a sent 4.9 and a latest reading of
                    // 9.8 give 7.35. If no new reading arrived since the last tick, the value
                    // stays the same.
                    mSensorsMeasurement.computeAverageWithNewMeasurement(mLastSensorsMeasurement);
                    for (SensorsListener l : mListeners) {
                        l.onSensorsInformationReceived(mSensorsMeasurement);
                    }
                    // A copy, so new readings and the next average leave this last-sent sample as it
                    // was sent.
                    mLastSensorsMeasurement = new SensorsMeasurement(currentTimestampInNanos,
                            mSensorsMeasurement.getAcceleration(), mSensorsMeasurement.getRotation(),
                            mSensorsMeasurement.getMagneticField(), mSensorsMeasurement.getPressure(),
                            mSensorsMeasurement.getRelativeHumidity());
                }
                // Reposts itself after every run, with or without a fix, so the loop continues
                // until unregisterListener removes it.
                mSendSensorsMeasurementHandler.postDelayed(this, MAX_SAMPLING_PERIOD_MS);
            }
        };

        mSendSensorsNoiseMeasurementHandler = new Handler(Looper.getMainLooper());
        mSendSensorsNoiseMeasurementRunnable = new Runnable() {
            @Override
            public void run() {
                // Built fresh on each tick, so it carries the default noise values and the GPS
                // time of this tick.
                SensorsMeasurementNoise sensorsMeasurementNoise = new SensorsMeasurementNoise();
                for (SensorsListener l : mListeners) {
                    l.onSensorsNoiseInformationReceived(sensorsMeasurementNoise);
                }
                mSendSensorsNoiseMeasurementHandler.postDelayed(this, MAX_SAMPLING_PERIOD_NOISE_MS);
            }
        };

        mAccelerometerSensorType = getAccelerometerSensorType();
        mRotationSensorType = getRotationSensorType();
        mMagneticFieldSensorType = getMagneticFieldSensorType();

        setSensorsFlags();
    }

    private void setSensorsFlags() {
        if (getAccelerometerSensorType() != 0) {
            mFlags |= FLAG_ACCELEROMETER;
        }

        if (getRotationSensorType() != 0) {
            mFlags |= FLAG_GYROSCOPE;
        }

        if (getMagneticFieldSensorType() != 0) {
            mFlags |= FLAG_MAGNETOMETER;
        }

        if (isBarometerAvailable()) {
            mFlags |= FLAG_BAROMETER;
        }

        if (isHumidityAvailable()) {
            mFlags |= FLAG_HUMIDITY;
        }
    }

    public static byte getSensorsFlags() {
        return mFlags;
    }

    /**
     * Returns the Android sensor type when the device has one, else 0; the two methods below
     * follow the same rule.
     */
    public int getAccelerometerSensorType() {
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            return Sensor.TYPE_ACCELEROMETER;
        } else {
            return 0;
        }
    }

    public int getRotationSensorType() {
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            return Sensor.TYPE_GYROSCOPE;
        } else {
            return 0;
        }
    }

    public int getMagneticFieldSensorType() {
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            return Sensor.TYPE_MAGNETIC_FIELD;
        } else {
            return 0;
        }
    }

    public boolean isBarometerAvailable() {
        return mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    public boolean isHumidityAvailable() {
        return mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null;
    }

    /**
     * Vector sensors store the event's own values array by reference, while pressure and humidity
     * keep only values[0]; other types are ignored. mSensorsMeasurement must exist before any
     * callback, which registerListener ensures by creating it first.
     */
    private void storeSensorsMeasurement(int sensorType, float[] values) {
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER: {
                mSensorsMeasurement.setAcceleration(values);
                break;
            }

            case Sensor.TYPE_GYROSCOPE: {
                mSensorsMeasurement.setRotation(values);
                break;
            }

            case Sensor.TYPE_MAGNETIC_FIELD: {
                mSensorsMeasurement.setMagneticField(values);
                break;
            }

            case Sensor.TYPE_PRESSURE: {
                mSensorsMeasurement.setPressure(values[0]);
                break;
            }

            case Sensor.TYPE_RELATIVE_HUMIDITY: {
                mSensorsMeasurement.setRelativeHumidity(values[0]);
                break;
            }
        }
    }

    public void registerListener(SensorsListener listener) {
        // Called before the permission check, so a listener that is then not added still receives
        // it. Sensors and timers also start on the first call even without ACCESS_FINE_LOCATION.
        listener.onListenerRegistered();

        if (mSensorListener == null) {
            // New objects on each start, so collection restarted after a full unregister begins
            // again from zeros.
            mSensorsMeasurement = new SensorsMeasurement();
            mLastSensorsMeasurement = new SensorsMeasurement();
            mSensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    Sensor sensor = sensorEvent.sensor;
                    storeSensorsMeasurement(sensor.getType(), sensorEvent.values);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };

            // registerSensorListener registers only the types for which the device returns a
            // default sensor.
            registerSensorListener(mAccelerometerSensorType);
            registerSensorListener(mRotationSensorType);
            registerSensorListener(mMagneticFieldSensorType);
            registerSensorListener(Sensor.TYPE_RELATIVE_HUMIDITY);
            registerSensorListener(Sensor.TYPE_PRESSURE);

            mSendSensorsMeasurementHandler.postDelayed(mSendSensorsMeasurementRunnable, MAX_SAMPLING_PERIOD_MS);
            mSendSensorsNoiseMeasurementHandler.postDelayed(mSendSensorsNoiseMeasurementRunnable, MAX_SAMPLING_PERIOD_NOISE_MS);
        }

        // Location updates permissions
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // ArrayList allows duplicates: a listener registered twice receives each update twice, and
        // one unregisterListener call removes one copy.
        mListeners.add(listener);
    }

    /**
     * When the last listener is removed, sensor callbacks and both timers stop.
     */
    public void unregisterListener(SensorsListener listener) {
        mListeners.remove(listener);

        // Stops only when the list is empty, so any remaining listener keeps the sensors and both
        // timers running.
        if (mListeners.size() == 0) {
            if (mSensorListener != null) {
                mSensorManager.unregisterListener(mSensorListener);
                mSensorListener = null;

                // Cancels the pending posts; because each runnable reposts only when it runs, this
                // ends both loops.
                mSendSensorsMeasurementHandler.removeCallbacks(mSendSensorsMeasurementRunnable);
                mSendSensorsNoiseMeasurementHandler.removeCallbacks(mSendSensorsNoiseMeasurementRunnable);
            }
        }
    }

    private void registerSensorListener(int sensorType) {
        if (mSensorManager.getDefaultSensor(sensorType) != null) {
            // SENSOR_DELAY_GAME sets the sampling rate and MAX_SAMPLING_PERIOD_US the maximum
            // report latency, so the system may batch events for up to 100 ms.
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(sensorType),
                    SensorManager.SENSOR_DELAY_GAME, MAX_SAMPLING_PERIOD_US);
        }
    }
}
