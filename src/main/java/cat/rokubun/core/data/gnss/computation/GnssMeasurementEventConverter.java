package cat.rokubun.core.data.gnss.computation;

import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.os.SystemClock;

import cat.rokubun.core.data.gnss.model.GnssRawClock;
import cat.rokubun.core.data.gnss.model.GnssRawEvent;
import cat.rokubun.core.data.gnss.model.GnssRawMeasurement;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class GnssMeasurementEventConverter {

    public static final long SECONDS_TO_NANOSECONDS = 1000000000L;
    public static final double SPEED_OF_LIGHT_METERS_PER_SECOND = 299792458d;

    public static final long ROK_CT_WEEK2SECONDS = 604800;
    public static final long ROK_CT_WEEK2NANOSECONDS = 604800000000000l;
    public static final long ROK_CT_DAY2SECONDS = 86400;
    public static final int ROK_GLONASS_LEAP_SECONDS = 18;

    private static long firstFullBiasNanos = 0;
    private static double firstBiasNanos = Double.NaN;
    public static ImmutableMap<Character, Integer> constellationTypesByChar =
            ImmutableMap.<Character, Integer>builder()
                    .put('U', GnssStatus.CONSTELLATION_UNKNOWN)
                    .put('G', GnssStatus.CONSTELLATION_GPS)
                    .put('S', GnssStatus.CONSTELLATION_SBAS)
                    .put('R', GnssStatus.CONSTELLATION_GLONASS)
                    .put('Q', GnssStatus.CONSTELLATION_QZSS)
                    .put('C', GnssStatus.CONSTELLATION_BEIDOU)
                    .put('E', GnssStatus.CONSTELLATION_GALILEO)
                    .put('I', GnssStatus.CONSTELLATION_IRNSS)
                    .build();

    public static ImmutableMap<Integer, Character> constellationTypesByInt =
            ImmutableMap.<Integer, Character>builder()
                    .put(GnssStatus.CONSTELLATION_UNKNOWN, 'U')
                    .put(GnssStatus.CONSTELLATION_GPS, 'G')
                    .put(GnssStatus.CONSTELLATION_SBAS, 'S')
                    .put(GnssStatus.CONSTELLATION_GLONASS, 'R')
                    .put(GnssStatus.CONSTELLATION_QZSS, 'Q')
                    .put(GnssStatus.CONSTELLATION_BEIDOU, 'C')
                    .put(GnssStatus.CONSTELLATION_GALILEO, 'E')
                    .put(GnssStatus.CONSTELLATION_IRNSS, 'I')
                    .build();

    private static final double[] GLONASS_SVID_TO_FREQUENCY_LIST =
            new double[] {
                    1.6025625E09,
                    1.59975E09,
                    1.6048125E09,
                    1.605375E09,
                    1.6025625E09,
                    1.59975E09,
                    1.6048125E09,
                    1.605375E09,
                    1.600875E09,
                    1.5980625E09,
                    1.602E09,
                    1.6014375E09,
                    1.600875E09,
                    1.5980625E09,
                    1.602E09,
                    1.6014375E09,
                    1.60425E09,
                    1.6003125E09,
                    1.6036875E09,
                    1.603125E09,
                    1.60425E09,
                    1.6003125E09,
                    1.6036875E09,
                    1.603125E09
            };

    private static final String L1 = "L1";
    private static final String L2 = "L2";
    private static final String L5 = "L5";
    private static final String L6 = "L6";
    private static final String E1 = "E1";
    private static final String E5a = "E5a";
    private static final String E5b = "E5b";
    private static final String E5 = "E5";
    private static final String E6 = "E6";
    private static final String B1 = "B1";
    private static final String B1AC = "B1A/C";
    private static final String B2a = "B2a";
    private static final String B2 = "B2";
    private static final String B2b = "B2b";
    private static final String B3 = "B3";

    /**
     * Static maps are shared by every caller and survive across events until resetConverterState
     * clears them; they are not guarded for concurrent use.
     */
    private static HashMap<String, Long> offsetCyclesMap = new HashMap<>();
    private static HashMap<String, Long> phaseBreakTimeMsMap = new HashMap<>();

    /**
     * Builds a {@link GnssRawEvent} object that contains the general information about all the
     * {@link GnssRawMeasurement}s.
     * @param event {@link GnssMeasurementsEvent}
     * @return {@link GnssRawEvent}
     */
    public static GnssRawEvent getRawBatchFromEvent(GnssMeasurementsEvent event){
        Collection<GnssMeasurement> measurements = event.getMeasurements();
        GnssRawClock gnssRawClock = new GnssRawClock(event.getClock());
        List<GnssRawMeasurement> gnssRawMeasurements = convertMeasurements(measurements);

        return new GnssRawEvent(gnssRawClock,gnssRawMeasurements);
    }

    /**
     * Converts a collection of {@link GnssMeasurement}s to a list of {@link GnssRawMeasurement}s.
     * @param measurements measurements reported by the platform
     * @return the converted measurements
     */
    private static List<GnssRawMeasurement> convertMeasurements(
            Collection<GnssMeasurement> measurements){

        ArrayList<GnssRawMeasurement> gnssRawMeasurements = new ArrayList<>();
        for (GnssMeasurement measurement: measurements) {
            gnssRawMeasurements.add(new GnssRawMeasurement(measurement));
        }

        return gnssRawMeasurements;
    }

    /**
     * Calculates the carrier phase lock time in milliseconds, i.e. the elapsed real time since
     * the phase lock of this observable was last broken by a cycle slip.
     * @param constellationType constellation type
     * @param svid {@link GnssMeasurement#getSvid()}
     * @param band frequency band code
     * @param attribute tracking code attribute
     * @param accumulatedDeltaRangeState {@link GnssMeasurement#getAccumulatedDeltaRangeState()}
     * @return carrier phase lock time in milliseconds
     */
    private static long computePhaseLockTime(
            int constellationType, int svid, int band,
            char attribute, int accumulatedDeltaRangeState)
    {
        // The key holds band and attribute as well as svid and constellation, so two signals from
        // one satellite keep separate lock histories.
        String uniqueObservableKey = computeUniqueObservableKey(svid, constellationType, band, attribute);

        // Lock time is measured on the elapsed realtime clock, so it keeps counting through deep
        // sleep and is not affected by wall-clock changes.
        long currentClockTimeMs = SystemClock.elapsedRealtime();
        Long lastBreakPhaseLockTime = phaseBreakTimeMsMap.get(uniqueObservableKey);
        // The first sight of an observable counts as a lock break, so a new observable reports
        // zero lock time instead of a time since boot.
        if (lastBreakPhaseLockTime == null
                || (accumulatedDeltaRangeState & GnssMeasurement.ADR_STATE_CYCLE_SLIP)
                == GnssMeasurement.ADR_STATE_CYCLE_SLIP) {
            lastBreakPhaseLockTime = currentClockTimeMs;
            phaseBreakTimeMsMap.put(uniqueObservableKey, lastBreakPhaseLockTime);
        }
        //the phase lock time is the difference between the current time and the last time the
        // phase lock was broken by a cycle slip
        return currentClockTimeMs - lastBreakPhaseLockTime;
    }

    /**
     * Returns the frequency in Hz.
     * If the given frequency value is valid, it is returned as is. Otherwise, depending on the
     * constellation type:
     * - GLONASS uses the GLONASS frequency of the given slot.
     * - BEIDOU uses the BEIDOU B1 frequency in Hz.
     * - Otherwise, the GPS L1 frequency in Hz is used.
     * @param carrierFrequencyHz {@link GnssMeasurement#getCarrierFrequencyHz()}
     *
     * @param constellation constellation type
     *
     * @param frequencyChannel {@link GnssMeasurement#getSvid()}
     *
     * @return The frequency in Hz
     */
    private static double getFrequencyHz(double carrierFrequencyHz,
                                         int constellation, int frequencyChannel) {
        final double GPS_L1_FREQ_HZ = 1.57542e9;
        final double BEIDOU_B1_FREQ_HZ = 1.561098e9;
        // A NaN input means the platform gave no carrier frequency; any other value, including
        // zero, is returned unchanged.
        if (!Double.isNaN(carrierFrequencyHz)) {
            return carrierFrequencyHz;
        } else if (constellation == GnssStatus.CONSTELLATION_GLONASS) {
            carrierFrequencyHz = getGlonassFrequency(frequencyChannel);
        } else if (constellation == GnssStatus.CONSTELLATION_BEIDOU) {
            carrierFrequencyHz = BEIDOU_B1_FREQ_HZ;
        } else {
            carrierFrequencyHz = GPS_L1_FREQ_HZ;
        }
        return carrierFrequencyHz;
    }

    private static double getFrequencyHz(double carrierFrequencyHz, int constellation, int svid, int band)
    {
        return getFrequencyHz(carrierFrequencyHz, constellation, svid);
    }

    /**
     * Gives frequency in Hz corresponding to the {@code svid} of the GLONASS system.
     */
    private static double getGlonassFrequency(int svid) {
        // Values 1 to 24 index the slot table; zero or a negative svid would index out of bounds
        // and throw.
        if (svid <= 24) {
            return GLONASS_SVID_TO_FREQUENCY_LIST[svid - 1];
        } else if (svid >= 93){ // frequency channel number offset by 100
            double GLONASS_CENTRAL_FREQ = 1.602E09;
            // Channels are spaced 562.5 kHz around the central frequency; for example svid 101
            // gives 1.602E09 + 562500 = 1.6025625E09 Hz.
            return GLONASS_CENTRAL_FREQ + (svid - 100) * 562500.0;
        } else {
            // Ids from 25 to 92 have no known frequency, and the NaN spreads into any value
            // derived from it.
            return Double.NaN;
        }
    }

    /**
     * Converts the constellation type and carrier frequency to {@code String} frequency band code.
     *
     * @param constellation constellation type
     * @param frequency carrier frequency in Hz
     * @return frequency band in {@code String}
     */
    public static String getStringBand(int constellation, double frequency){
        switch(constellation){
            case GnssStatus.CONSTELLATION_GPS:
            case GnssStatus.CONSTELLATION_QZSS:
                return getLBand(frequency);
            case GnssStatus.CONSTELLATION_GALILEO:
                return getEBand(frequency);
            case GnssStatus.CONSTELLATION_BEIDOU:
                return getCBand(frequency);
            case GnssStatus.CONSTELLATION_GLONASS:
                return "R"; //TODO: add GLONASS frequency check for FDMA bands
            default:
                return "";
        }
    }

    /**
     * Gets the frequency band code for each constellation type and frequency value.
     *
     * @param frequencyHz frequency in Hz
     * @param constellation constellation type
     * @return Frequency band code.
     */
    private static int getFrequencyBand( double frequencyHz, int constellation) {
        int frequencyBand = 0;

        // Dividing by 10.23 MHz expresses the carrier as a multiple of the base rate; for example
        // 1.57542e9 / 1.023e7 = 154, which is mapped to band 1.
        int numberOfFrequencies = (int) Math.round(frequencyHz / 1.023e7);

        if (constellation == GnssStatus.CONSTELLATION_BEIDOU){
            // Multiplying by ten before rounding tells apart carriers that are not whole
            // multiples, such as 152.6 (1.561098e9 Hz), which would otherwise round to 153.
            if (Math.round(frequencyHz / 1.023e7 * 10) == 1526){
                frequencyBand = 2;
            } else if (numberOfFrequencies == 124){
                frequencyBand = 6;
            }
        } else {
            if (numberOfFrequencies == 154){
                frequencyBand = 1;
            } else if (numberOfFrequencies == 120){
                frequencyBand = 2;
            } else if (numberOfFrequencies == 115){
                frequencyBand = 5;
            } else if (numberOfFrequencies == 118){
                frequencyBand = 7;
            } else if (Math.round(frequencyHz / 1.023e7 * 10) == 1165){
                frequencyBand = 8;
            } else if (numberOfFrequencies == 125){
                frequencyBand = 6;
            }
        }

        // Zero means the frequency matched none of the known multiples.
        return frequencyBand;
    }

    /**
     * Returns String L1 for Frequency Band 1
     * L2 for Frequency Band 2
     * L5 for Frequency Band 5
     * L6 for Frequency Band 6
     * @param frequencyHz frequency value in Hz.
     * @return Frequency allocation code in String
     */
    public static String getLBand(double frequencyHz) {

        int numberOfFrequencies = (int) Math.round(frequencyHz / 1.023e7);

        // Any multiple of 154 or above counts as L1, so frequencies above L1 are reported as L1 as
        // well.
        if (numberOfFrequencies >= 154){
            return L1;
        } else if (numberOfFrequencies == 120) {
            return L2;
        } else if (numberOfFrequencies == 115) {
            return L5;
        } else if (numberOfFrequencies == 125) {
            return L6;
        } else {
            // An unmatched frequency returns an empty string rather than null, so callers can
            // concatenate the result without a null check.
            return "";
        }
    }

    /**
     * Returns String E1 for Frequency Band 1
     * E5a for Frequency Band 5
     * E5b for Frequency Band 7
     * E5 for Frequency Band 8
     * E6 for Frequency Band 6
     * @param frequencyHz frequency value in Hz.
     * @return Galileo frequency allocation code in String
     */
    public static String getEBand(double frequencyHz){
        int numberOfFrequencies = (int) Math.round(frequencyHz / 1.023e7);

        if (numberOfFrequencies >= 154){
            return E1;
        } else if (numberOfFrequencies == 115){
            return E5a;
        } else if (numberOfFrequencies == 118){
            return E5b;
        } else if (Math.round(frequencyHz / 1.023e7 * 10) == 1165){
            return E5;
        } else if (numberOfFrequencies == 125){
            return E6;
        } else {
            return "";
        }
    }

    /**
     * Returns String B1A/C for Frequency Band 1
     * B2a for Frequency Band 5
     * B2b for Frequency Band 7
     * B1 for Frequency Band 2
     * B2 for Frequency band 8
     * B3 for Frequency Band 6
     * @param frequencyHz frequency value in hz.
     * @return Beidou frequency allocation code in String
     */
    public static String getCBand(double frequencyHz){
        int numberOfFrequencies = (int) Math.round(frequencyHz / 1.023e7);

        // Here only exactly 154 matches, unlike the L and E bands, which accept 154 and above.
        if (numberOfFrequencies == 154){
            return B1AC;
        } else if (numberOfFrequencies == 115){
            return B2a;
        } else if (numberOfFrequencies == 118){
            return B2b;
        } else if (Math.round(frequencyHz / 1.023e7 * 10) == 1526){
            return B1;
        } else if (Math.round(frequencyHz / 1.023e7 * 10) == 1165){
            return B2;
        } else if (numberOfFrequencies == 124){
            return B3;
        } else {
            return "";
        }
    }

    /**
     * Creates a tracking code attribute character from the frequency band, the constellation type
     * and the measurement state.
     * @param frequencyBand frequency band code
     * @param constellation constellation type
     * @param state {@link GnssMeasurement#getState()}
     * @return Tracking code character.
     */
    private static char getAttribute(double frequencyBand, int constellation, int state){
        // 'C' is the default code for every band and constellation not handled below.
        char attribute = 'C';

        if (frequencyBand == 1 && constellation == GnssStatus.CONSTELLATION_GALILEO){
            // The second code lock bit decides between the two E1 codes: set gives 'C', clear
            // gives 'B'.
            boolean secondCodeLock = (state & GnssMeasurement.STATE_GAL_E1C_2ND_CODE_LOCK) ==  GnssMeasurement.STATE_GAL_E1C_2ND_CODE_LOCK;
            if (secondCodeLock) {
                attribute = 'C';
            } else {
                attribute = 'B';
            }
        } else if (frequencyBand == 5) {
            attribute = 'Q';
        } else if (frequencyBand == 2 && constellation == GnssStatus.CONSTELLATION_BEIDOU) {
            attribute = 'I';
        }
        return attribute;
    }

    /**
     * Returns whether the ToW is decoded or not.
     * @param measurement {@link GnssRawMeasurement}
     * @param constellationType constellation type
     * @return Boolean that indicates if tow is decoded or not.
     */
    private static boolean isTowDecoded(
            GnssRawMeasurement measurement, int constellationType
    ){
        boolean isTowDecoded;
        switch (constellationType){
            case GnssStatus.CONSTELLATION_BEIDOU:
            case GnssStatus.CONSTELLATION_GALILEO:
            case GnssStatus.CONSTELLATION_GPS:
            case GnssStatus.CONSTELLATION_QZSS:
                // A bit test with equality means all bits of the mask must be set, which for a
                // single-bit mask is the same as testing that bit.
                isTowDecoded = checkState(measurement, GnssMeasurement.STATE_TOW_DECODED);
                break;
            case GnssStatus.CONSTELLATION_GLONASS:
                // TODO: fix values for GLONASS.
                isTowDecoded = checkState(measurement, GnssMeasurement.STATE_GLO_TOD_DECODED);
                break;
            case GnssStatus.CONSTELLATION_SBAS:
            default:
                // SBAS and any unlisted constellation always report the time of week as not
                // decoded.
                isTowDecoded = false;
        }

        return isTowDecoded;
    }

    /**
     * Checks if the state flag is properly set.
     * @param measurement {@link GnssRawMeasurement}
     * @param state {@link GnssMeasurement#getState()} flag to check
     * @return Boolean that indicates if the state flag is properly set.
     */
    private static boolean checkState(GnssRawMeasurement measurement, int state){
        return (measurement.getState() & state) == state;
    }

    /**
     * Returns the Accumulated Delta Range (ADR) of the measurement in meters.
     * @param measurement {@link GnssRawMeasurement}
     */
    private static double computeAccumulatedDeltaRangeMeters(GnssRawMeasurement measurement){

        return measurement.getAccumulatedDeltaRangeMeters();
    }

    /**
     * Resets converter state between data runs.
     */
    public static void resetConverterState() {
        // Clearing both maps makes every observable start a fresh lock period on its next epoch.
        offsetCyclesMap.clear();
        phaseBreakTimeMsMap.clear();
        firstFullBiasNanos = 0;
        // NaN marks the bias as not yet captured, the same value the field starts with.
        firstBiasNanos = Double.NaN;
    }

    /**
     * Computes the doppler in Hz given the pseudorange rate and frequency.
     * This has a negative relationship with the pseudorange rate.
     * (e.g. as a car approaches, pseudorange rates get smaller so doppler decreases.)
     */
    private static double computeDopplerInHz(double pseudorangeRateMetersPerSecond,
                                             double frequencyInHz) {
        // Example: at 1.57542e9 Hz the wavelength is about 0.1903 m, so a rate of -190.3 m/s gives
        // about +1000 Hz.
        double wavelength = SPEED_OF_LIGHT_METERS_PER_SECOND / frequencyInHz;
        // A negative pseudorange rate (satellite approaching) gives a positive Doppler.
        return -pseudorangeRateMetersPerSecond / wavelength;
    }

    /**
     * Computes a unique identifier for this observable, built from the SVID, constellation type,
     * band and tracking code attribute.
     */
    private static String computeUniqueObservableKey(int svid,
                                                     int constellationType, int band,
                                                     char attribute) {
        // The underscores keep keys distinct, so svid 1 with constellation 11 cannot collide with
        // svid 11 with constellation 1.
        return String.valueOf(svid) + "_"
                + String.valueOf(constellationType) + "_"
                + String.valueOf(band) + "_"
                + String.valueOf(attribute);
    }

    /**
     * Returns the flags per satellite.
     * @param meas {@link GnssRawMeasurement}
     * @return Raw measurement of flags code in {@link Byte}
     */
    private static byte getFlags(GnssRawMeasurement meas){
        byte flags = 0;
        int adrState = meas.getAccumulatedDeltaRangeState();

        int multiPathIndication = meas.getMultipathIndicator();
        // A reset and a cycle slip both set the same cycle slip bit, so the output cannot tell
        // them apart.
        flags |= (checkAdrState(adrState,GnssMeasurement.ADR_STATE_RESET))? Constants.MEAS_FLAGS_CYCLE_SLIP : 0;
        flags |= (checkAdrState(adrState,GnssMeasurement.ADR_STATE_CYCLE_SLIP))? Constants.MEAS_FLAGS_CYCLE_SLIP : 0;
        // This flag is set when the valid bit is missing, the reverse of the other checks.
        flags |= (checkAdrState(adrState,GnssMeasurement.ADR_STATE_VALID))? 0 : Constants.MEAS_FLAGS_PHASE_OUTLIER;
        // A detected multipath marks both phase and code as outliers.
        flags |= (checkMultipathIndication(multiPathIndication, GnssMeasurement.MULTIPATH_INDICATOR_DETECTED))? Constants.MEAS_FLAGS_PHASE_OUTLIER : 0;
        flags |= (checkMultipathIndication(multiPathIndication, GnssMeasurement.MULTIPATH_INDICATOR_DETECTED))? Constants.MEAS_FLAGS_CODE_OUTLIER : 0;

        return flags;
    }

    /**
     * Checks whether the given flag is set in the accumulated delta range (ADR) state.
     */
    private static boolean checkAdrState(int value, int state){
        return (value & state) == state;
    }

    /**
     * Multipath indicator.
     * {@link GnssMeasurement#MULTIPATH_INDICATOR_UNKNOWN} - The data indicator is not
     * available.
     * {@link GnssMeasurement#MULTIPATH_INDICATOR_DETECTED} - The measurement is indicated to be
     * affected by multipath.
     * {@link GnssMeasurement#MULTIPATH_INDICATOR_NOT_DETECTED} - The measurement is indicated to
     * not be affected by multipath.
     * @param value multipathindicator
     * @param state multipath indicator value to check
     */
    private static boolean checkMultipathIndication(int value, int state){
        // A full-mask test treats the indicator as bits; because the indicator is an enumerated
        // value, another value that shares the detected value's bits would also pass.
        return (value & state) == state;
    }

    public char getConstellationChar(int constellationType) {
        switch (constellationType) {
            case GnssStatus.CONSTELLATION_BEIDOU:
                return 'C';
            case GnssStatus.CONSTELLATION_GALILEO:
                return 'E';
            case GnssStatus.CONSTELLATION_GLONASS:
                return 'R';
            case GnssStatus.CONSTELLATION_GPS:
                return 'G';
            case GnssStatus.CONSTELLATION_QZSS:
                // QZSS maps to 'J' here, but constellationTypesByInt maps it to 'Q', so the two
                // lookups disagree for that constellation.
                return 'J';
            case GnssStatus.CONSTELLATION_SBAS:
                return 'S';
            case GnssStatus.CONSTELLATION_UNKNOWN:
                return 'U';
            default:
                return 'U';
        }
    }
}
