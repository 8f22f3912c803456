package cat.rokubun.core.data.gnss.model;

import java.util.List;

/**
 * A class representing a GNSS Raw event information.
 */

public class GnssRawEvent {
    private GnssRawClock gnssRawClock;
    private List<GnssRawMeasurement> gnssRawMeasurements;

    /**
     * @param gnssRawClock clock object of the event
     * @param gnssRawMeasurements measurements within the {@link GnssRawClock} event
     */
    public GnssRawEvent(GnssRawClock gnssRawClock, List<GnssRawMeasurement> gnssRawMeasurements) {
        this.gnssRawClock = gnssRawClock;
        this.gnssRawMeasurements = gnssRawMeasurements;
    }

    public GnssRawClock getClock() {
        return gnssRawClock;
    }

    public List<GnssRawMeasurement> getMeasurements() {
        return gnssRawMeasurements;
    }
}
