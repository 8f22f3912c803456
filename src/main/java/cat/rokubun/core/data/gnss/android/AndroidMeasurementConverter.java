/*
 * Translates a platform GnssMeasurementsEvent into the app's own AndroidGnssBatch. The event's
 * clock is converted once for the batch. It is also passed into each measurement conversion, where
 * it supplies the elapsed realtime. Each platform measurement is wrapped in GnssRawMeasurement
 * before its fields are copied, and building the batch then computes its epoch and summaries.
 */
package cat.rokubun.core.data.gnss.android;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.os.Build;

import cat.rokubun.core.data.gnss.model.GnssRawMeasurement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AndroidMeasurementConverter {

    /**
     * Measurements keep the iteration order of the event's collection in the resulting batch.
     */
    public static AndroidGnssBatch getObservableBatchFromEvent(GnssMeasurementsEvent event) {
        AndroidGnssClock gnssClock = convertClock(event.getClock());
        List<AndroidGnssMeasurement> gnssMeasurements = convertMeasurements(event.getClock(), event.getMeasurements());
        return new AndroidGnssBatch(gnssClock, gnssMeasurements);
    }

    private static AndroidGnssClock convertClock(GnssClock gnssClock) {
        // The leap-second flag becomes the character '1' or '0', matching the char field in
        // AndroidGnssClock.
        char hasLeapSeconds = gnssClock.hasLeapSecond() ? '1': '0';

        return new AndroidGnssClock(gnssClock.getTimeNanos(), gnssClock.getFullBiasNanos(),
                gnssClock.getBiasNanos(), hasLeapSeconds, gnssClock.getLeapSecond(),
                gnssClock.getHardwareClockDiscontinuityCount(), gnssClock.hasFullBiasNanos());
    }

    private static List<AndroidGnssMeasurement> convertMeasurements(GnssClock gnssClock, Collection<GnssMeasurement> gnssMeasurements) {
        ArrayList<AndroidGnssMeasurement> measurements = new ArrayList<>();
        for (GnssMeasurement measurement : gnssMeasurements) {
            // convertMeasurement is public and reads through GnssRawMeasurement, so each platform
            // measurement is wrapped first.
            measurements.add(convertMeasurement(gnssClock, new GnssRawMeasurement(measurement)));
        }
        return measurements;
    }

    public static AndroidGnssMeasurement convertMeasurement(GnssClock gnssClock, GnssRawMeasurement measurement) {
        int constellationType = measurement.getConstellationType();
        int svid = measurement.getSvid();
        long receivedSvTimeNanos = measurement.getReceivedSvTimeNanos();
        double timeOffsetNanos = measurement.getTimeOffsetNanos();
        double accumulatedDeltaRangeMeters = measurement.getAccumulatedDeltaRangeMeters();
        // Here and below, several double values are cast to float, keeping only about seven
        // significant digits.
        float pseudorangeRateMetersPerSecond = (float) measurement.getPseudorangeRateMetersPerSecond();
        float cn0DbHz = (float) measurement.getCn0DbHz();
        double frequencyHz = measurement.getCarrierFrequencyHz();
        int accumulatedDeltaRangeState = measurement.getAccumulatedDeltaRangeState();
        int multipathIndicator = measurement.getMultipathIndicator();
        int state = measurement.getState();
        float accumulatedDeltaRangeUncertaintyMeters = (float) measurement.getAccumulatedDeltaRangeUncertaintyMeters();
        float receivedSvTimeUncertaintyNanos = measurement.getReceivedSvTimeUncertaintyNanos();
        float pseudorangeRateUncertaintyMetersPerSecond = (float) measurement.getPseudorangeRateUncertaintyMetersPerSecond();
        // The clock's elapsed realtime is only read from Android Q on, when the clock has it;
        // otherwise it stays 0
        long elapsedTimeMs = 0;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && gnssClock.hasElapsedRealtimeNanos()) {
            // Integer division truncates, so 1,234,567,890 ns becomes 1234 ms.
            elapsedTimeMs = gnssClock.getElapsedRealtimeNanos()/1000000;
        }
        // Neither the measurement nor the clock is read for this value, so every converted
        // measurement carries 0.
        long utcTimeMs = 0;

        return new AndroidGnssMeasurement(
                constellationType,
                svid,
                receivedSvTimeNanos,
                timeOffsetNanos,
                accumulatedDeltaRangeMeters,
                pseudorangeRateMetersPerSecond,
                cn0DbHz,
                frequencyHz,
                accumulatedDeltaRangeState,
                multipathIndicator,
                state,
                accumulatedDeltaRangeUncertaintyMeters,
                receivedSvTimeUncertaintyNanos,
                pseudorangeRateUncertaintyMetersPerSecond,
                elapsedTimeMs,
                utcTimeMs);
    }
}
