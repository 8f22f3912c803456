/*
 * Builds Android GNSS clocks, measurements and measurement events that carry a chosen GPS time, so
 * tests can feed them to the LocationManager shadow or to the converter directly.
 */
package cat.rokubun.core;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;

import java.util.Arrays;

/** Test helper: GNSS clocks and measurement events as a receiver reports them. */
public final class GnssEvents {

    /**
     * Carrier frequencies in Hz for the L1 and L5 bands, kept as float because
     * GnssMeasurement.setCarrierFrequencyHz takes a float.
     */
    public static final float L1 = 1.57542e9f;
    public static final float L5 = 1.17645e9f;

    private GnssEvents() {
    }

    /** A clock whose GPS time (TimeNanos - FullBiasNanos - BiasNanos) is the given value. */
    public static GnssClock clock(long gpsNanos) {
        GnssClock clock = new GnssClock();
        clock.setTimeNanos(5_000_000_000L);
        // The full bias makes the GPS time come out exact: 5e9 - (5e9 - gpsNanos - 250) - 250 =
        // gpsNanos. The 250 ns bias means a reader that drops BiasNanos would be 250 ns off.
        clock.setFullBiasNanos(5_000_000_000L - gpsNanos - 250);
        clock.setBiasNanos(250.0);
        return clock;
    }

    public static GnssMeasurement measurement(int constellation, int svid, float carrierHz) {
        GnssMeasurement measurement = new GnssMeasurement();
        measurement.setConstellationType(constellation);
        measurement.setSvid(svid);
        measurement.setCarrierFrequencyHz(carrierHz);
        measurement.setCn0DbHz(40.0);
        return measurement;
    }

    public static GnssMeasurementsEvent event(long gpsNanos, GnssMeasurement... measurements) {
        return new GnssMeasurementsEvent.Builder()
                .setClock(clock(gpsNanos))
                .setMeasurements(Arrays.asList(measurements))
                .build();
    }
}
