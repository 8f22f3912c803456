package cat.rokubun.core.data.gnss.model;

import android.location.GnssClock;
import android.os.Build;

import cat.rokubun.core.data.gnss.computation.GpsTime;

/**
 * Wraps {@link android.location.GnssClock} class.
 */

public class GnssRawClock {
    /**
     * The full GNSS bias in nanoseconds.
     */
    private final long fullBiasNanos;
    /**
     * Indicates the availability of the {@link #getFullBiasNanos()} value.
     */
    private final boolean hasFullBiasNanos;

    /**
     * The GNSS receiver internal hardware clock bias, in nanoseconds.
     */
    private final double biasNanos;

    /**
     * Indicates the availability of the {@link #getLeapSecond()} value.
     */
    private final boolean hasLeapSecond;

    /**
     * The leap second associated with the clock's time.
     */
    private final int leapSecond;

    /**
     * The GNSS receiver internal clock value, in nanoseconds.
     */
    private final long timeNanos;

    /**
     * GPS time in nanoseconds since the GPS epoch.
     */
    private final double gpsTimeInNanos;

    /**
     * GPS week number taken from the week/second split of the GPS time computed in the
     * constructor.
     */
    private final int week;

    /**
     * Offset into the GPS week, stored as the nanosecond part of the same split despite the getter
     * name.
     */
    private final double sowNanos;

    /**
     * Stays 0 when the source clock cannot report elapsed realtime.
     */
    private final long elapsedRealtimeMilis;

    /**
     * Initializes a GnssRawClock object.
     * @param clock the GnssClock object.
     */
    public GnssRawClock(final GnssClock clock) {
        this.fullBiasNanos = clock.getFullBiasNanos();
        this.hasFullBiasNanos = clock.hasFullBiasNanos();
        this.biasNanos = clock.getBiasNanos();
        this.hasLeapSecond = clock.hasLeapSecond();
        this.leapSecond = clock.getLeapSecond();
        this.timeNanos = clock.getTimeNanos();
        // Conversion is left to GpsTime here, whereas the raw-value constructor computes the time
        // itself from timeNanos and fullBiasNanos.
        this.gpsTimeInNanos = GpsTime.fromAndroidGnssClock(clock).getNanosSinceGpsEpoch();
        // Week and nanoseconds of week come from two separate GpsTime objects built from the same
        // truncated long value.
        this.week = new GpsTime((long) gpsTimeInNanos).getGpsWeekSecondNanos().first;
        this.sowNanos = new GpsTime((long) gpsTimeInNanos).getGpsWeekSecondNanos().second;
        // GnssClock exposes elapsed realtime only from Android 10 (API 29) onward; older devices
        // and clocks without it record 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && clock.hasElapsedRealtimeNanos()) {
            // Integer division truncates, so 1_999_999 ns becomes 1 ms.
            this.elapsedRealtimeMilis = clock.getElapsedRealtimeNanos() / (long) 1e6;
        } else {
            this.elapsedRealtimeMilis = 0L;
        }
    }

    /**
     * Constructs a GnssRawClock from raw values
     * @param hasFullBiasNanos indicates whether the fullBiasNanos value has valid value in it
     * @param fullBiasNanos the full bias in nanoseconds
     * @param biasNanos the bias in nanoseconds
     * @param hasLeapSecond indicates whether the leapSecond value has valid value in it
     * @param leapSecond value of the leap second
     * @param timeNanos time in nanoseconds
     * @param elapsedRealtimeMilis elapsed realtime in milliseconds
     */
    public GnssRawClock(boolean hasFullBiasNanos, long fullBiasNanos, double biasNanos, boolean hasLeapSecond, int leapSecond, long timeNanos, long elapsedRealtimeMilis) {
        this.fullBiasNanos = fullBiasNanos;
        this.hasFullBiasNanos = hasFullBiasNanos;
        this.biasNanos = biasNanos;
        this.hasLeapSecond = hasLeapSecond;
        this.leapSecond = leapSecond;
        this.timeNanos = timeNanos;
        // Depends on timeNanos, hasFullBiasNanos and fullBiasNanos already being assigned above;
        // moving this line earlier would read default zeros.
        this.gpsTimeInNanos = getGnssGpsTimeInNanos();
        this.week = new GpsTime((long) gpsTimeInNanos).getGpsWeekSecondNanos().first;
        this.sowNanos = new GpsTime((long) gpsTimeInNanos).getGpsWeekSecondNanos().second;
        this.elapsedRealtimeMilis = elapsedRealtimeMilis;
    }

    /**
     * Returns the full bias that is calculated when the logical clock of the GNSS chipset is
     * initialized.
     *
     * It includes the physical receiver clock and the estimated clock bias between this receiver
     * and other GNSS receivers, if applicable.  It does not include the hardware time offset.
     */
    public long getFullBiasNanos() {
        return fullBiasNanos;
    }

    /**
     * Gets the GNSS receiver internal hardware clock bias in nanoseconds.  The reported bias is
     * the estimated delta that the receiver has adjusted its internal time.  This includes the
     * estimated clock bias between this receiver and other GNSS receivers, if applicable.
     * To get the full bias including the hardware time offset, use {@link #getFullBiasNanos()}.
     */
    public double getBiasNanos() {
        return biasNanos;
    }

    /**
     * Indicates whether {@link #getLeapSecond()} is available.  When this is set,
     * consumer should resolve time ambiguities and avoid discontinuities in time (if working with
     * full bias nanos) caused by leap second offsets.
     */
    public boolean hasLeapSecond() {
        return hasLeapSecond;
    }

    /**
     * Gets leap second associated with the clock's time.
     * This field represents the value of the GPS-UTC time translation offset in integer seconds.
     */
    public int getLeapSecond() {
        return leapSecond;
    }

    /**
     * Gets the GNSS receiver internal clock in nanoseconds.
     */
    public long getTimeNanos() {
        return timeNanos;
    }

    /**
     * Gets the GNSS reception time in nanoseconds since the start of the GPS epoch.
     */
    public long getGnssGpsTimeInNanos() {
        // Time is timeNanos minus fullBiasNanos; for example 5_000 minus -1_000_000_000_000 gives
        // 1_000_000_005_000. Without a full bias, the raw receiver clock is returned unchanged.
        long gnssTimeInNanos = timeNanos;
        if (hasFullBiasNanos) {
            gnssTimeInNanos -= fullBiasNanos;
        }
        return gnssTimeInNanos;
    }

    /**
     * Get current gps Week
     */
    public int getGpsWeek() {
        return week;
    }

    /**
     * Gets current second of the week
     */
    public double getGpsSecondsOfTheWeek() {
        return sowNanos;
    }

    /**
     * Gets elapsed realtime milliseconds, only available in Android 10 and later
     *
     * @return the elapsed realtime in milliseconds when the measurement was made, otherwise 0.
     */
    public long getElapsedRealtimeMilis() {
        return elapsedRealtimeMilis;
    }
}
