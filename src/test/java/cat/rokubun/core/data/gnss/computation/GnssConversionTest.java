/*
 * Tests the pure GNSS conversions: band names from constellation and carrier frequency, splitting
 * GPS time into week and time of week at a week boundary, and UTC output that removes the GPS-UTC
 * leap seconds. It runs under Robolectric because the helpers and the converter build Android GNSS
 * classes.
 */
package cat.rokubun.core.data.gnss.computation;

import static cat.rokubun.core.data.gnss.computation.GnssMeasurementEventConverter.ROK_CT_WEEK2NANOSECONDS;
import static cat.rokubun.core.data.gnss.computation.GnssMeasurementEventConverter.getStringBand;
import static org.junit.Assert.assertEquals;

import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;

import cat.rokubun.core.GnssEvents;
import cat.rokubun.core.data.gnss.android.AndroidGnssBatch;
import cat.rokubun.core.data.gnss.android.AndroidGnssClock;
import cat.rokubun.core.data.gnss.model.GnssRawClock;
import cat.rokubun.core.data.gnss.model.GnssRawEvent;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GnssConversionTest {

    private static final long SECOND = 1_000_000_000L;

    @Test
    public void bandsForTheKnownCarriers() {
        int gps = GnssStatus.CONSTELLATION_GPS;
        int galileo = GnssStatus.CONSTELLATION_GALILEO;
        int beidou = GnssStatus.CONSTELLATION_BEIDOU;
        // The band name depends on the constellation as well as the frequency: 1.57542e9 Hz is L1
        // for GPS, E1 for Galileo and B1A/C for BeiDou.
        assertEquals("L1", getStringBand(gps, 1.57542e9));
        assertEquals("L2", getStringBand(gps, 1.2276e9));
        assertEquals("L5", getStringBand(GnssStatus.CONSTELLATION_QZSS, 1.17645e9));
        assertEquals("L6", getStringBand(GnssStatus.CONSTELLATION_QZSS, 1.27875e9));
        assertEquals("E1", getStringBand(galileo, 1.57542e9));
        assertEquals("E5a", getStringBand(galileo, 1.17645e9));
        assertEquals("E5b", getStringBand(galileo, 1.20714e9));
        assertEquals("E5", getStringBand(galileo, 1.191795e9));
        assertEquals("E6", getStringBand(galileo, 1.27875e9));
        assertEquals("B1A/C", getStringBand(beidou, 1.57542e9));
        assertEquals("B1", getStringBand(beidou, 1.561098e9));
        assertEquals("B2a", getStringBand(beidou, 1.17645e9));
        assertEquals("B2b", getStringBand(beidou, 1.20714e9));
        assertEquals("B2", getStringBand(beidou, 1.191795e9));
        assertEquals("B3", getStringBand(beidou, 1.26852e9));
        assertEquals("R", getStringBand(GnssStatus.CONSTELLATION_GLONASS, 1.6025625e9));
        // A constellation without band names (SBAS) and a frequency outside the table both give
        // the empty string rather than null or an exception.
        assertEquals("", getStringBand(GnssStatus.CONSTELLATION_SBAS, 1.57542e9));
        assertEquals("", getStringBand(gps, 1.0e9));
        // The two maps translate between Android constellation ints and one-letter codes, in both
        // directions.
        assertEquals(Integer.valueOf(galileo), GnssMeasurementEventConverter.constellationTypesByChar.get('E'));
        assertEquals(Character.valueOf('C'), GnssMeasurementEventConverter.constellationTypesByInt.get(beidou));
    }

    @Test
    public void weekAndTimeOfWeekSplitAtTheWeekBoundary() {
        // Week 2300 starts at 2300 × 604 800 × 10^9 ns, about 1.39e18, well inside the long range.
        long weekStart = 2300 * ROK_CT_WEEK2NANOSECONDS;
        GpsTime lastOfWeek = new GpsTime(weekStart - 1);
        assertEquals(2299, lastOfWeek.getGpsWeek());
        // One nanosecond before the boundary, floorDiv gives week 2299. The time of week is 604
        // 800 × 10^9 − 1 ns, which truncates to 604 799 whole seconds.
        assertEquals(604799L, lastOfWeek.getGpsSecondsOfTheWeek());
        assertEquals(ROK_CT_WEEK2NANOSECONDS - 1, lastOfWeek.getGpsWeekSecondNanos().second, 0);
        GpsTime firstOfWeek = new GpsTime(weekStart);
        assertEquals(Integer.valueOf(2300), firstOfWeek.getGpsWeekSecondNanos().first);
        assertEquals(0.0, firstOfWeek.getGpsWeekSecondNanos().second, 0);

        // The raw clock from raw values and from a receiver's clock: week and nanoseconds of week.
        long gpsNanos = weekStart + 100 * SECOND + 500_000_000L;
        GnssRawClock raw = new GnssRawClock(true, -gpsNanos + 42, 0, false, 0, 42, 0);
        assertEquals(2300, raw.getGpsWeek());
        // Unlike the GpsTime method of the same name, GnssRawClock's seconds-of-week getter is
        // expected to return nanoseconds: 100.5 s comes back as 100.5 × 10^9.
        assertEquals(100.5 * SECOND, raw.getGpsSecondsOfTheWeek(), 0);
        GnssMeasurementsEvent event = GnssEvents.event(gpsNanos);
        // The helper clock's 250 ns bias must cancel out, so the event yields the same week and
        // time of week as the raw clock.
        GnssRawEvent rawEvent = GnssMeasurementEventConverter.getRawBatchFromEvent(event);
        assertEquals(2300, rawEvent.getClock().getGpsWeek());
        assertEquals(100.5 * SECOND, rawEvent.getClock().getGpsSecondsOfTheWeek(), 0);
    }

    @Test
    public void batchTimeInUtcLeavesOutTheLeapSeconds() {
        ZonedDateTime utc = ZonedDateTime.of(2024, 1, 1, 0, 0, 0, 0, ZoneId.of("UTC"));
        // GPS time runs ahead of UTC by the leap seconds; the 18 000 ms here must equal the
        // converter's leap-second constant times 1000 for the UTC checks to hold.
        long gpsMillis = utc.toInstant().toEpochMilli() - 315964800000L + 18_000;
        long timeNanos = 7 * SECOND;
        // FullBiasNanos is TimeNanos minus the GPS nanoseconds, with zero bias, so the clock's GPS
        // time is exactly gpsMillis × 10^6.
        AndroidGnssClock clock = new AndroidGnssClock(timeNanos, timeNanos - gpsMillis * 1_000_000L, 0.0,
                '0', 0, 0, true);

        AndroidGnssBatch batch = new AndroidGnssBatch(clock, new ArrayList<>());

        // Both the batch's UTC time and GpsTime.getUtcDateTime must return the original UTC
        // instant, with the leap seconds taken out.
        assertEquals(utc, batch.getDayUTCTime());
        assertEquals(utc.toInstant().toEpochMilli(), batch.getEpoch().getUtcDateTime().getMillis());
        long nowMillis = System.currentTimeMillis();
        // now() adds the leap seconds and getMillisSinceJavaEpoch subtracts them, so the round
        // trip matches the device clock to within a second.
        assertEquals(nowMillis, GpsTime.now().getMillisSinceJavaEpoch(), 1000);
    }
}
