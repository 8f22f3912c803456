package cat.rokubun.core.data.gnss.model;

import android.location.GnssMeasurement;

/**
 * A class representing a GNSS raw measurement for a satellite at a particular GPS time.
 *
 * Wraps {@link android.location.GnssMeasurement} class
 * Some methods documentation is taken from {@link android.location.GnssMeasurement} class
 */

public class GnssRawMeasurement {

    /**
     * Satellite ID, read together with constellationType.
     */
    private final int svid;

    /**
     * Satellite constellation type.
     */
    private final int constellationType;

    /**
     * Carrier frequency of the signal tracked, for example it can be the GPS central
     * frequency for L1 = 1575.45 MHz, or L2 = 1227.60 MHz, L5 = 1176.45 MHz, varying GLO channels,
     * etc. If the field is not set, it is the primary common use central frequency, e.g. L1 = 1575.45
     * MHz for GPS.
     */
    private final float carrierFrequencyHz;

    /**
     * Per satellite sync state. If the state is unknown, the field is not set.
     */
    private final int state;

    /**
     * The accumulated delta range since the last channel reset, in meters.
     */
    private final double accumulatedDeltaRangeMeters;

    /**
     * A value indicating the 'quality' of the accumulated delta range. This is expected to be
     * useful in defining how much trust one can put into the phase (Carrier Phase) accumulation.
     */
    private final int accumulatedDeltaRangeState;

    /**
     * The estimated uncertainty of the accumulated delta range, in meters.
     *
     * The uncertainty is represented as an absolute (single sigma) uncertainty.
     */
    private final double accumulatedDeltaRangeUncertaintyMeters;

    /**
     * Pseudo-range rate at the timestamp in m/s. A positive value indicates that the SV is moving
     * away from the receiver. The reference frequency is given by the field
     * {@link GnssMeasurement#getCarrierFrequencyHz()}
     */
    private final double pseudorangeRateMetersPerSecond;

    /**
     * Pseudo-range's rate uncertainty (1-Sigma) in m/s. The uncertainty is represented as an
     * absolute (single sigma) uncertainty.
     */
    private final double pseudorangeRateUncertaintyMetersPerSecond;

    /**
     * Carrier-to-noise density of the tracked signal, in dB-Hz.
     */
    private final double cn0DbHz;

    /**
     * The received GNSS satellite time, at the measurement time, in nanoseconds.
     *
     * For GPS \
     * it is GPS Time of Week at tracked GPS SV transmit time\
     * (i.e.TimeOfWeek since Sunday midnight, or 0 to 604799.999999999 sec).\
     */
    private final long receivedSvTimeNanos;

    /**
     * The error estimate (1-sigma) for the received GNSS time, in nanoseconds.
     */
    private final long receivedSvTimeUncertaintyNanos;

    /**
     * A fractional value of the received GNSS time.
     * This value is added to {@link GnssMeasurement#getReceivedSvTimeNanos()}
     */
    private final double timeOffsetNanos;

    /**
     * Multipath indicator.
     */
    private final int multipathIndicator;

    /**
     * Constructs a {@link GnssRawMeasurement} from a {@link GnssMeasurement}
     * @param measurement the GnssMeasurement object
     */
    public GnssRawMeasurement(GnssMeasurement measurement) {
        this.svid = measurement.getSvid();
        this.constellationType = measurement.getConstellationType();
        // Carrier frequency is read without checking whether the platform reports it as set.
        this.carrierFrequencyHz = measurement.getCarrierFrequencyHz();
        this.state = measurement.getState();
        this.accumulatedDeltaRangeMeters = measurement.getAccumulatedDeltaRangeMeters();
        this.accumulatedDeltaRangeState = measurement.getAccumulatedDeltaRangeState();
        this.accumulatedDeltaRangeUncertaintyMeters = measurement.getAccumulatedDeltaRangeUncertaintyMeters();
        this.pseudorangeRateMetersPerSecond = measurement.getPseudorangeRateMetersPerSecond();
        this.pseudorangeRateUncertaintyMetersPerSecond = measurement.getPseudorangeRateUncertaintyMetersPerSecond();
        this.cn0DbHz = measurement.getCn0DbHz();
        this.receivedSvTimeNanos = measurement.getReceivedSvTimeNanos();
        this.receivedSvTimeUncertaintyNanos = measurement.getReceivedSvTimeUncertaintyNanos();
        // Sub-nanosecond part to add to receivedSvTimeNanos; keeping them separate preserves
        // precision that a single double would lose at week-scale values.
        this.timeOffsetNanos = measurement.getTimeOffsetNanos();
        this.multipathIndicator = measurement.getMultipathIndicator();
    }

    /**
     * Constructs a {@link GnssRawMeasurement} from raw data
     */
    public GnssRawMeasurement(int svid, int constellationType, float carrierFrequencyHz, int state, double accumulatedDeltaRangeMeters, int accumulatedDeltaRangeState, double accumulatedDeltaRangeUncertaintyMeters, double pseudorangeRateMetersPerSecond, double pseudorangeRateUncertaintyMetersPerSecond, double cn0DbHz, long receivedSvTimeNanos, long receivedSvTimeUncertaintyNanos, double timeOffsetNanos, int multipathIndicator) {
        this.svid = svid;
        this.constellationType = constellationType;
        this.carrierFrequencyHz = carrierFrequencyHz;
        this.state = state;
        this.accumulatedDeltaRangeMeters = accumulatedDeltaRangeMeters;
        this.accumulatedDeltaRangeState = accumulatedDeltaRangeState;
        this.accumulatedDeltaRangeUncertaintyMeters = accumulatedDeltaRangeUncertaintyMeters;
        this.pseudorangeRateMetersPerSecond = pseudorangeRateMetersPerSecond;
        this.pseudorangeRateUncertaintyMetersPerSecond = pseudorangeRateUncertaintyMetersPerSecond;
        this.cn0DbHz = cn0DbHz;
        this.receivedSvTimeNanos = receivedSvTimeNanos;
        this.receivedSvTimeUncertaintyNanos = receivedSvTimeUncertaintyNanos;
        this.timeOffsetNanos = timeOffsetNanos;
        this.multipathIndicator = multipathIndicator;
    }

    /**
     * Returns the satellite ID, whose meaning depends on the constellation.
     */
    public int getSvid() {
        return svid;
    }

    /**
     * Returns the satellite constellation type.
     * <p>
     * Corresponds to one of the {@link GnssStatus#CONSTELLATION_TYPE_GPS},
     * {@link GnssStatus#CONSTELLATION_TYPE_SBAS},
     * {@link GnssStatus#CONSTELLATION_TYPE_GLONASS},
     * {@link GnssStatus#CONSTELLATION_TYPE_QZSS},
     * {@link GnssStatus#CONSTELLATION_TYPE_BEIDOU},
     * {@link GnssStatus#CONSTELLATION_TYPE_GALILEO},
     * {@link GnssStatus#CONSTELLATION_TYPE_IRNSS} or
     * {@link GnssStatus#CONSTELLATION_TYPE_UNKNOWN}.
     */
    public int getConstellationType() {
        return constellationType;
    }

    /**
     * Returns the carrier frequency of the tracked signal.
     * For example it can be the GPS central frequency for L1 = 1575.45 MHz, or L2 = 1227.60 MHz, L5
     * = 1176.45 MHz, varying GLO channels, etc. If the field is not set, it is the primary common
     * use central frequency, e.g. L1 = 1575.45 MHz for GPS.
     *
     * For an L1, L5 receiver tracking a satellite on L1 and L5 at the same time, two raw
     * measurement objects will be reported for this same satellite, in each of the two
     * corresponding carrier frequencies.
     */
    public float getCarrierFrequencyHz() {
        return carrierFrequencyHz;
    }

    /**
     * Gets per satellite sync state. It represent the current sync state for the associated
     * satellite.
     */
    public int getState() {
        return state;
    }

    /**
     * Returns the accumulated delta range, in meters, for the satellite being measured.
     */
    public double getAccumulatedDeltaRangeMeters() {
        return accumulatedDeltaRangeMeters;
    }

    /**
     * A value indicating the 'quality' of the accumulated delta range measurement.
     */
    public int getAccumulatedDeltaRangeState() {
        return accumulatedDeltaRangeState;
    }

    /**
     * Returns pseudo-range rate at the timestamp in m/s.
     * A positive 'uncorrected' value indicates that the SV is moving away from the receiver.
     * The sign of the 'uncorrected' pseudo-range rate and its relation to the sign of the
     * 'Doppler shift' measurement is given by the equation:
     * pseudo-range rate = -k * Doppler shift
     * where k is a constant = c / L_tx
     * c= speed of light 299792458 (m/s)
     * L_tx = carrier frequency of the tracked signal transmitted by the SV.
     *
     * The value includes corrections for receiver and satellite clock frequency errors.
     */
    public double getPseudorangeRateMetersPerSecond() {
        return pseudorangeRateMetersPerSecond;
    }

    /**
     * Returns the estimated carrier-to-noise density of the tracked signal, in dB-Hz.
     */
    public double getCn0DbHz() {
        return cn0DbHz;
    }

    /**
     * Returns the received GNSS satellite time, at the measurement time, in nanoseconds.
     *
     * For GPS \
     * it is GPS Time of Week at tracked GPS SV transmit time\
     * (i.e.TimeOfWeek since Sunday midnight, or 0 to 604799.999999999 sec).\
     *
     * Sub-nanosecond accuracy can be provided by means of
     * {@link #getTimeOffsetNanos()}.
     *
     */
    public long getReceivedSvTimeNanos() {
        return receivedSvTimeNanos;
    }

    /**
     * A fractional value of the received GNSS time.
     *
     * This value is added to {@link #getReceivedSvTimeNanos()}
     */
    public double getTimeOffsetNanos() {
        return timeOffsetNanos;
    }

    /**
     * Gets the pseudo-range rate sigma/uncertainty (1-Sigma) in m/s.
     *
     * The uncertainty is represented as an absolute (single sigma) uncertainty.
     */
    public double getPseudorangeRateUncertaintyMetersPerSecond() {
        return pseudorangeRateUncertaintyMetersPerSecond;
    }

    /**
     * Gets the estimated received GNSS satellite time uncertainty (1-sigma) in nanoseconds.
     *
     */
    public long getReceivedSvTimeUncertaintyNanos() {
        return receivedSvTimeUncertaintyNanos;
    }

    /**
     * Gets accumulated delta range sigma/uncertainty in meters.
     *
     * The uncertainty is represented as an absolute (single sigma) uncertainty.
     */
    public double getAccumulatedDeltaRangeUncertaintyMeters() {
        return accumulatedDeltaRangeUncertaintyMeters;
    }

    /**
     * Raw multipath indicator value as reported for the measurement.
     */
    public int getMultipathIndicator() {
        return multipathIndicator;
    }
}
