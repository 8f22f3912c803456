/*
 * Holds one reading of the receiver clock as raw values copied from the platform clock. It has no
 * setters, so a reading never changes after construction. AndroidGnssBatch turns it into a GpsTime
 * for the batch epoch.
 */
package cat.rokubun.core.data.gnss.android;

public class AndroidGnssClock {
    private long timeNanos;
    private long fullBiasNanos;
    private double biasNanos;
    /**
     * The converter stores the character '1' or '0' here rather than a boolean.
     */
    private char hasLeapSeconds;
    private int leapSecond;
    private int hwClockDiscontinuity;
    private boolean hasFullBiasNanos;

    public AndroidGnssClock(long timeNanos, long fullBiasNanos, double biasNanos, char hasLeapSeconds,
                            int leapSecond, int hwClockDiscontinuity, boolean hasFullBiasNanos) {
        this.timeNanos = timeNanos;
        this.fullBiasNanos = fullBiasNanos;
        this.biasNanos = biasNanos;
        this.hasLeapSeconds = hasLeapSeconds;
        this.leapSecond = leapSecond;
        this.hwClockDiscontinuity = hwClockDiscontinuity;
        this.hasFullBiasNanos = hasFullBiasNanos;
    }

    public long getTimeNanos() {
        return timeNanos;
    }

    public long getFullBiasNanos() {
        return fullBiasNanos;
    }

    public double getBiasNanos() {
        return biasNanos;
    }

    public char getHasLeapSeconds() {
        return hasLeapSeconds;
    }

    public int getLeapSecond() {
        return leapSecond;
    }

    public int getHwClockDiscontinuity() {
        return hwClockDiscontinuity;
    }

    public boolean getHasFullBiasNanos() {
        return hasFullBiasNanos;
    }
}
