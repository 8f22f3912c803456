/*
 * Holds one sensor sample: a GPS timestamp in nanoseconds with its derived week and second pair,
 * the sensor flags byte, acceleration, rotation and magnetic-field arrays, pressure and relative
 * humidity. SensorsCoreManager fills it through the setters, stamps it with setmTimestamp, then
 * calls computeAverageWithNewMeasurement to blend it with the last sample sent. Averaging builds
 * new arrays, but the setters and the full constructor store the arrays they are given by
 * reference.
 */
package cat.rokubun.core.data.sensors;

import android.os.Build;

import androidx.core.util.Pair;

import cat.rokubun.core.data.gnss.computation.GpsTime;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;

public class SensorsMeasurement {

    /**
     * Length of the zero-filled default arrays. Averaging sizes its results by this object's
     * arrays, so the other sample's arrays must be at least as long.
     */
    private static final int ACCELERATION_ARRAY_SIZE = 6;
    private static final int ROTATION_ARRAY_SIZE = 6;
    private static final int MAGNETIC_FIELD_ARRAY_SIZE = 6;

    private double mGpsTimestampInNanoSeconds;
    private Pair<Integer, Double> mGpsWeekSecond;
    private byte mFlags;
    private float[] mAcceleration;
    private float[] mRotation;
    private float[] mMagneticField;
    private float mPressure;
    private float mRelativeHumidity;

    public SensorsMeasurement(double gpsTimestampInNanoSeconds, float[] acceleration, float[] rotation, float[] magneticField, float pressure, float relativeHumidity) {
        mAcceleration = new float[ACCELERATION_ARRAY_SIZE];
        mRotation = new float[ROTATION_ARRAY_SIZE];
        mMagneticField = new float[MAGNETIC_FIELD_ARRAY_SIZE];
        mGpsTimestampInNanoSeconds = gpsTimestampInNanoSeconds;
        // The long cast drops fractional nanoseconds before the week and second pair is computed.
        mGpsWeekSecond = new GpsTime((long) gpsTimestampInNanoSeconds).getGpsWeekSecondNanos();
        // Copies the static flags at construction; an object made before any SensorsCoreManager
        // has been built gets 0.
        mFlags = SensorsCoreManager.getSensorsFlags();
        mAcceleration = acceleration;
        mRotation = rotation;
        mMagneticField = magneticField;
        mPressure = pressure;
        mRelativeHumidity = relativeHumidity;
    }

    /**
     * mGpsWeekSecond stays null until setmTimestamp is called.
     */
    public SensorsMeasurement() {
        mAcceleration = new float[ACCELERATION_ARRAY_SIZE];
        mRotation = new float[ROTATION_ARRAY_SIZE];
        mMagneticField = new float[MAGNETIC_FIELD_ARRAY_SIZE];
        mGpsTimestampInNanoSeconds = 0;
        mFlags = SensorsCoreManager.getSensorsFlags();
        mPressure = 0;
        mRelativeHumidity = 0;
    }

    public double getmGpsTimestampInNanoSeconds() {
        return mGpsTimestampInNanoSeconds;
    }

    public Pair<Integer, Double> getmGpsWeekSecond() {
        return mGpsWeekSecond;
    }

    public byte getmFlags() {
        return mFlags;
    }

    public void setmFlags(byte flags) {
        mFlags = flags;
    }

    public float[] getAcceleration() {
        return mAcceleration;
    }

    public float[] getRotation() {
        return mRotation;
    }


    public float[] getMagneticField() {
        return mMagneticField;
    }

    public float getPressure() {
        return mPressure;
    }

    public float getRelativeHumidity() {
        return mRelativeHumidity;
    }

    /**
     * Keeps the timestamp and the week and second pair in step; setmGpsWeekSecond alone would let
     * them differ.
     */
    public void setmTimestamp(double gpsTimestamp) {
        mGpsTimestampInNanoSeconds = gpsTimestamp;
        mGpsWeekSecond = new GpsTime((long)gpsTimestamp).getGpsWeekSecondNanos();
    }

    public void setmGpsWeekSecond(Pair<Integer, Double> gpsWeekSecond) {
        mGpsWeekSecond = gpsWeekSecond;
    }

    public void setAcceleration(float[] acceleration) {
        mAcceleration = acceleration;
    }

    public void setRotation(float[] rotation) {
        mRotation = rotation;
    }

    public void setMagneticField(float[] magneticField) {
        mMagneticField = magneticField;
    }

    public void setPressure(float pressure) {
        mPressure = pressure;
    }

    public void setRelativeHumidity(float relativeHumidity) {
        mRelativeHumidity = relativeHumidity;
    }

    /**
     * Replaces each field with the mean of its own value and the other sample's value: pressures
     * 1000 and 1002 give 1001. Each array length comes from this object, so a 3-value acceleration
     * averaged with a 6-value one yields 3 values.
     */
    public void computeAverageWithNewMeasurement(SensorsMeasurement newSensorsMeasurement) {
        mAcceleration = computeAverageOfTwoFloatArrays(mAcceleration,
                newSensorsMeasurement.getAcceleration(), mAcceleration.length);
        mRotation = computeAverageOfTwoFloatArrays(mRotation,
                newSensorsMeasurement.getRotation(), mRotation.length);
        mMagneticField = computeAverageOfTwoFloatArrays(mMagneticField,
                newSensorsMeasurement.getMagneticField(), mMagneticField.length);
        mPressure = (mPressure + newSensorsMeasurement.getPressure()) / 2;
        mRelativeHumidity = (mRelativeHumidity + newSensorsMeasurement.getRelativeHumidity()) / 2;
    }

    /**
     * Returns a new array and leaves both inputs untouched, so a sample that shares arrays with
     * another is not changed through it.
     */
    private float[] computeAverageOfTwoFloatArrays(float[] measure1, float[] measure2, int arraySize) {
        float[] average = new float[arraySize];
        for (int i = 0; i < arraySize; i++) {
            average[i] = (measure1[i] + measure2[i]) / 2;
        }

        return average;
    }

    @Override
    public String toString() {
        // On API 26 and later the time goes through java.time in UTC at millisecond precision;
        // earlier versions use GpsTime's own UTC date.
        String dateTimeString;
        GpsTime gpsTime =  new GpsTime((long) mGpsTimestampInNanoSeconds);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(gpsTime.getMillisSinceJavaEpoch()), ZoneId.of("UTC"));
            dateTimeString = zonedDateTime.toString();
        } else {
            dateTimeString = gpsTime.getUtcDateTime().toString();
        }

        return "SensorsMeasurement{" +
                "Time =" + dateTimeString +
                ", acceleration=" + Arrays.toString(mAcceleration) +
                ", rotation=" + Arrays.toString(mRotation) +
                ", magneticField=" + Arrays.toString(mMagneticField) +
                ", pressure=" + mPressure +
                ", relativeHumidity=" + mRelativeHumidity +
                '}';
    }
}
