package cat.rokubun.core.data.gnss.computation;

import android.location.GnssClock;

import androidx.core.util.Pair;

import cat.rokubun.core.data.gnss.android.AndroidGnssClock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * An instant in GPS time, held as nanoseconds since the GPS epoch (1980-01-06 00:00:00 UTC).
 */
public class GpsTime {

    /** The GPS epoch as UTC milliseconds since the Java epoch. */
    private static final long GPS_EPOCH_MILLIS_SINCE_JAVA_EPOCH = 315964800000L;
    /**
     * Nanoseconds per millisecond; both conversions below go through whole milliseconds.
     */
    private static final long MILLIS_TO_NANOSECONDS = 1000000L;

    private final long nanosSinceGpsEpoch;

    public GpsTime(long nanosSinceGpsEpoch) {
        this.nanosSinceGpsEpoch = nanosSinceGpsEpoch;
    }

    /**
     * The device clock as GPS time: UTC plus the GPS-UTC leap seconds.
     */
    public static GpsTime now() {
        // Adding the leap seconds makes this the inverse of getMillisSinceJavaEpoch, which
        // subtracts them again.
        long gpsMillis = System.currentTimeMillis() - GPS_EPOCH_MILLIS_SINCE_JAVA_EPOCH
                + GnssMeasurementEventConverter.ROK_GLONASS_LEAP_SECONDS * 1000L;
        return new GpsTime(gpsMillis * MILLIS_TO_NANOSECONDS);
    }

    /**
     * The receiver's GPS time: TimeNanos - (FullBiasNanos + BiasNanos).
     */
    public static GpsTime fromAndroidGnssClock(GnssClock clock) {
        return fromClockValues(clock.getTimeNanos(), clock.getFullBiasNanos(), clock.getBiasNanos());
    }

    public static GpsTime fromAndroidGnssClock(AndroidGnssClock clock) {
        return fromClockValues(clock.getTimeNanos(), clock.getFullBiasNanos(), clock.getBiasNanos());
    }

    private static GpsTime fromClockValues(long timeNanos, long fullBiasNanos, double biasNanos) {
        // The sub-nanosecond bias is rounded to the nearest whole nanosecond; the full bias is
        // already integral.
        return new GpsTime(timeNanos - fullBiasNanos - Math.round(biasNanos));
    }

    public long getNanosSinceGpsEpoch() {
        return nanosSinceGpsEpoch;
    }

    /**
     * @return the GPS week, and the nanoseconds into that week.
     */
    public Pair<Integer, Double> getGpsWeekSecondNanos() {
        // Nanoseconds of a week stay below 2^53, so the double holds them exactly.
        return new Pair<>(getGpsWeek(), (double) getNanosOfTheWeek());
    }

    public int getGpsWeek() {
        // floorDiv, paired with floorMod below, keeps week * week length + nanos of week equal to
        // the instant even before the epoch, where plain division would give week 0.
        return (int) Math.floorDiv(nanosSinceGpsEpoch, GnssMeasurementEventConverter.ROK_CT_WEEK2NANOSECONDS);
    }

    /**
     * @return the whole seconds into the GPS week.
     */
    public long getGpsSecondsOfTheWeek() {
        // Integer division truncates: the last nanosecond of a week gives 604799, not 604800.
        return getNanosOfTheWeek() / GnssMeasurementEventConverter.SECONDS_TO_NANOSECONDS;
    }

    private long getNanosOfTheWeek() {
        // Always in [0, one week), also for negative instants.
        return Math.floorMod(nanosSinceGpsEpoch, GnssMeasurementEventConverter.ROK_CT_WEEK2NANOSECONDS);
    }

    /**
     * @return the same instant as UTC milliseconds since 1970-01-01.
     */
    public long getMillisSinceJavaEpoch() {
        // floorDiv drops the sub-millisecond part towards the past.
        return Math.floorDiv(nanosSinceGpsEpoch, MILLIS_TO_NANOSECONDS) + GPS_EPOCH_MILLIS_SINCE_JAVA_EPOCH
                - GnssMeasurementEventConverter.ROK_GLONASS_LEAP_SECONDS * 1000L;
    }

    public DateTime getUtcDateTime() {
        return new DateTime(getMillisSinceJavaEpoch(), DateTimeZone.UTC);
    }
}
