/*
 * Holds one satellite signal measurement as plain values, set once in the constructor and exposed
 * only through getters. AndroidMeasurementConverter fills it from a platform measurement.
 * AndroidGnssBatch reads constellationType, svid and frequencyHz to group measurements by
 * constellation, satellite and band.
 */
package cat.rokubun.core.data.gnss.android;

public class AndroidGnssMeasurement {
    /**
     * An integer code that the batch translates into a constellation letter through the map in
     * GnssMeasurementEventConverter.
     */
    private int constellationType;
    private int svid;
    private long receivedSvTimeNanos;
    private double timeOffsetNanos;
    private double accumulatedDeltaRangeMeters;
    /**
     * The float fields hold values the converter narrows from double, so they keep only float
     * precision.
     */
    private float pseudorangeRateMetersPerSecond;
    private float cn0DbHz;
    /**
     * Together with the constellation type, the batch uses this to name the measurement's band.
     */
    private double frequencyHz;
    private int accumulatedDeltaRangeState;
    private int multipathIndicator;
    private int state;
    private float accumulatedDeltaRangeUncertaintyMeters;
    private float receivedSvTimeUncertaintyNanos;
    private float pseudorangeRateUncertaintyMetersPerSecond;
    /**
     * Elapsed realtime in milliseconds taken from the clock, or 0 when the converter could not
     * read it.
     */
    private long elapsedTimeMs;
    /**
     * The converter sets this to 0 for every measurement.
     */
    private long utcTimeMs;

    public AndroidGnssMeasurement(int constellationType, int svid,
           long receivedSvTimeNanos, double timeOffsetNanos,
           double accumulatedDeltaRangeMeters, float pseudorangeRateMetersPerSecond,
           float cn0DbHz, double frequencyHz, int accumulatedDeltaRangeState,
           int multipathIndicator, int state, float accumulatedDeltaRangeUncertaintyMeters,
           float receivedSvTimeUncertaintyNanos, float pseudorangeRateUncertaintyMetersPerSecond,
           long elapsedTimeMs, long utcTimeMs) {
        this.constellationType = constellationType;
        this.svid = svid;
        this.receivedSvTimeNanos = receivedSvTimeNanos;
        this.timeOffsetNanos = timeOffsetNanos;
        this.accumulatedDeltaRangeMeters = accumulatedDeltaRangeMeters;
        this.pseudorangeRateMetersPerSecond = pseudorangeRateMetersPerSecond;
        this.cn0DbHz = cn0DbHz;
        this.frequencyHz = frequencyHz;
        this.accumulatedDeltaRangeState = accumulatedDeltaRangeState;
        this.multipathIndicator = multipathIndicator;
        this.state = state;
        this.accumulatedDeltaRangeUncertaintyMeters = accumulatedDeltaRangeUncertaintyMeters;
        this.receivedSvTimeUncertaintyNanos = receivedSvTimeUncertaintyNanos;
        this.pseudorangeRateUncertaintyMetersPerSecond = pseudorangeRateUncertaintyMetersPerSecond;
        this.elapsedTimeMs = elapsedTimeMs;
        this.utcTimeMs = utcTimeMs;
    }

    public int getConstellationType() {
        return constellationType;
    }

    public int getSvid() {
        return svid;
    }

    public long getReceivedSvTimeNanos() {
        return receivedSvTimeNanos;
    }

    public double getTimeOffsetNanos() {
        return timeOffsetNanos;
    }

    public double getAccumulatedDeltaRangeMeters() {
        return accumulatedDeltaRangeMeters;
    }

    public float getPseudorangeRateMetersPerSecond() {
        return pseudorangeRateMetersPerSecond;
    }

    public float getCn0DbHz() {
        return cn0DbHz;
    }

    public double getFrequencyHz() {
        return frequencyHz;
    }

    public int getAccumulatedDeltaRangeState() {
        return accumulatedDeltaRangeState;
    }

    public int getMultipathIndicator() {
        return multipathIndicator;
    }

    public int getState() {
        return state;
    }

    public float getAccumulatedDeltaRangeUncertaintyMeters() {
        return accumulatedDeltaRangeUncertaintyMeters;
    }

    public float getReceivedSvTimeUncertaintyNanos() {
        return receivedSvTimeUncertaintyNanos;
    }

    public float getPseudorangeRateUncertaintyMetersPerSecond() {
        return pseudorangeRateUncertaintyMetersPerSecond;
    }

    public long getElapsedTimeMs() {
        return elapsedTimeMs;
    }

    public long getUtcTimeMs() {
        return utcTimeMs;
    }

}
