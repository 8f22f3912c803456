/*
 * Describes sensor noise: power spectral densities for acceleration and rotation, and standard
 * deviations for magnetic field, pressure and humidity. Each object is stamped with the GPS week
 * and second at its creation and with the current sensor flags. SensorsCoreManager sends a
 * no-argument instance every 10 s, which carries the two default densities and zero for the three
 * sigmas.
 */
package cat.rokubun.core.data.sensors;

import androidx.core.util.Pair;

import cat.rokubun.core.data.gnss.computation.GpsTime;

public class SensorsMeasurementNoise {

    private static final int ACCELERATION_ARRAY_SIZE = 3;
    private static final int ROTATION_ARRAY_SIZE = 3;
    private static final int MAGNETIC_FIELD_ARRAY_SIZE = 3;
    /**
     * Default densities; toString labels their units as m/s^2/sqrt(Hz) and degrees/s/sqrt(Hz).
     */
    private static final float ACCELERATION_DEFAULT_PSD = 300.0f;
    private static final float ROTATION_DEFAULT_PSD = 0.01f;

    private Pair<Integer, Double> mGpsWeekSecond;
    private byte mFlags;
    private float mAccelerationPsd;
    private float mRotationPsd;
    private float mMagneticFieldSigma;
    private float mPressureSigma;
    private float mRelativeHumiditySigma;

    public SensorsMeasurementNoise(float accelerationPsd, float rotationPsd, float magneticFieldSigma,
                                   float pressureSigma, float relativeHumiditySigma) {
        // Taken from the clock when the object is built, not from any measurement, so it records
        // the creation time.
        mGpsWeekSecond = GpsTime.now().getGpsWeekSecondNanos();
        mFlags = SensorsCoreManager.getSensorsFlags();
        mAccelerationPsd = accelerationPsd;
        mRotationPsd = rotationPsd;
        mMagneticFieldSigma = magneticFieldSigma;
        mPressureSigma = pressureSigma;
        mRelativeHumiditySigma = relativeHumiditySigma;
    }

    public SensorsMeasurementNoise() {
        mGpsWeekSecond = GpsTime.now().getGpsWeekSecondNanos();
        mFlags = SensorsCoreManager.getSensorsFlags();
        mAccelerationPsd = ACCELERATION_DEFAULT_PSD;
        mRotationPsd = ROTATION_DEFAULT_PSD;
        mMagneticFieldSigma = 0;
        mPressureSigma = 0;
        mRelativeHumiditySigma = 0;
    }

    public Pair<Integer, Double> getmGpsWeekSecond() {
        return mGpsWeekSecond;
    }

    public byte getmFlags() {
        return mFlags;
    }

    public float getmAccelerationPsd() {
        return mAccelerationPsd;
    }

    public float getmRotationPsd() {
        return mRotationPsd;
    }

    public float getmMagneticFieldSigma() {
        return mMagneticFieldSigma;
    }

    public float getmPressureSigma() {
        return mPressureSigma;
    }

    public float getmRelativeHumiditySigma() {
        return mRelativeHumiditySigma;
    }

    @Override
    public String toString() {
        // Units are appended as fixed text; the values themselves are printed unconverted.
        return "Sensors Noise: \n" +
                " acceleration=" + mAccelerationPsd + "m/s^2/sqrt(Hz)" +"\n"+
                "rotation=" + mRotationPsd + "\u00ba/s/sqrt(Hz)" +"\n"+
                "magneticField=" + mMagneticFieldSigma + "uT" +"\n"+
                "pressure=" + mPressureSigma + "mBar" + "\n" +
                "relativeHumidity=" + mRelativeHumiditySigma + "%";
    }
}
