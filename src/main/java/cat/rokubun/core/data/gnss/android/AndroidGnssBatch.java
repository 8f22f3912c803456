/*
 * Groups one receiver clock reading with the measurements taken at that epoch, and derives summary
 * data from them. The full constructor turns the clock into a GpsTime. It then walks the
 * measurements once to build sets of satellites, constellation letters and band names, plus
 * per-constellation satellite sets, counts and bands. These summaries are computed only at
 * construction, so measurements added later through addObservable do not update them. The empty
 * constructor leaves the epoch and every summary null.
 */
package cat.rokubun.core.data.gnss.android;

import androidx.core.util.Pair;

import cat.rokubun.core.data.gnss.computation.GnssMeasurementEventConverter;
import cat.rokubun.core.data.gnss.computation.GpsTime;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AndroidGnssBatch {
    private AndroidGnssClock androidGnssClock;
    private List<AndroidGnssMeasurement> androidMeasurementList;
    /**
     * Derived once from the clock. It is null after the empty constructor, so getEpoch then
     * returns null and the UTC and week getters throw NullPointerException.
     */
    private GpsTime gpsTime;
    /**
     * Counts distinct satellites, not measurements: one satellite seen on two frequencies counts
     * once here but twice in numberOfObservables.
     */
    private int numberOfSatellites;
    private int numberOfObservables;

    private HashSet<String> bands;
    private HashSet<Character>constellations;
    /**
     * Each key is the constellation letter followed by the decimal svid, so the same svid in two
     * constellations stays distinct.
     */
    private HashSet<String> svids;
    /**
     * Holds the svids of each constellation without the letter prefix;
     * noSatellitesInConstellations holds the size of each set.
     */
    private HashMap<Character, HashSet<Integer>> satellitesInConstellations;
    private HashMap<Character,Integer> noSatellitesInConstellations;
    private HashMap<Character,HashSet<String>> bandsInConstellations;

    public AndroidGnssBatch(AndroidGnssClock clock, List<AndroidGnssMeasurement> androidMeasurementList) {
        this.androidGnssClock = clock;
        this.androidMeasurementList = androidMeasurementList;
        // Must come after the clock is assigned, because toGpsTime is handed the androidGnssClock
        // field.
        this.gpsTime = toGpsTime(androidGnssClock);
        setupMeasurements();
    }

    private void setupMeasurements() {
        HashSet<String> svids = new HashSet<>();
        HashSet<Character> constellations = new HashSet<>();
        HashSet<String> bands = new HashSet<>();

        satellitesInConstellations = new HashMap<>();
        noSatellitesInConstellations = new HashMap<>();
        bandsInConstellations = new HashMap<>();

        String sat;
        char gnss;
        for (AndroidGnssMeasurement m : getMeasurements()) {
            // Unboxed into a char, so a constellation type that has no entry in the map throws
            // NullPointerException; every measurement's type needs an entry.
            gnss = GnssMeasurementEventConverter.constellationTypesByInt.get(m.getConstellationType());
            // The first measurement of a constellation creates its empty sets, and later
            // measurements of that constellation reuse them.
            if (satellitesInConstellations.get(gnss) == null) {
                satellitesInConstellations.put(gnss, new HashSet<>());
            }
            if (bandsInConstellations.get(gnss) == null) {
                bandsInConstellations.put(gnss,new HashSet<>());
            }

            String band = GnssMeasurementEventConverter.getStringBand(m.getConstellationType(), m.getFrequencyHz());
            // Character plus String concatenates, giving the letter followed by the svid digits;
            // svid 12 gives the letter then "12".
            sat = gnss+Integer.toString(m.getSvid());

            // A satellite tracked on several bands yields the same key each time, so the set keeps
            // it only once.
            svids.add(sat);

            constellations.add(gnss);
            bands.add(band);
            satellitesInConstellations.get(gnss).add(m.getSvid());
            bandsInConstellations.get(gnss).add(band);
        }

        setSvids(svids);
        // Example: measurements for svid 3 on two bands and svid 7 on one band give 2 satellites
        // and 3 observables.
        setNoOfSatellites(svids.size());
        setNoOfObservables(getMeasurements().size());
        setConstellations(constellations);
        setBands(bands);

        // Runs after the loop, so each count is the final size of that constellation's svid set.
        for (Character k : satellitesInConstellations.keySet()) {
            noSatellitesInConstellations.put(k, satellitesInConstellations.get(k).size());
        }
    }

    /**
     * This getter and the ones below return the internal collections themselves, not copies, so
     * changes made by a caller alter this batch.
     */
    public HashMap<Character,HashSet<String>> getBandsInConstellations() {
        return this.bandsInConstellations;
    }

    private void setBands(HashSet<String> bands) {
        this.bands = bands;
    }

    public HashSet<String> getBands() {
        return this.bands;
    }

    private void setConstellations(HashSet<Character> constellations) {
        this.constellations = constellations;
    }

    public HashSet<Character> getConstellations() {
        return this.constellations;
    }

    private void setNoOfObservables(int measurementCount) {
        this.numberOfObservables = measurementCount;
    }

    public int getNumberOfObservables() {
        return numberOfObservables;
    }

    private void setNoOfSatellites (int satelliteCount) {
        this.numberOfSatellites = satelliteCount;
    }

    public int getNumberOfSatellites() {
        return numberOfSatellites;
    }

    private void setSvids (HashSet<String> svids) {
        this.svids = svids;
    }

    public HashSet<String> getSvids() {
        return svids;
    }

    /**
     * Starts with an empty list and a null clock. setAndroidGnssClock and addObservable fill it,
     * but the epoch and summary fields stay unset.
     */
    public AndroidGnssBatch() {
        androidMeasurementList = new ArrayList<>();
        androidGnssClock = null;
    }

    public void setAndroidGnssClock(AndroidGnssClock clock) {
        this.androidGnssClock = clock;
    }

    public void addObservable(AndroidGnssMeasurement observable) {
        androidMeasurementList.add(observable);
    }

    public List<AndroidGnssMeasurement> getMeasurements() {
        return androidMeasurementList;
    }

    public AndroidGnssClock getAndroidGnssClock() {
        return androidGnssClock;
    }

    private GpsTime toGpsTime(AndroidGnssClock androidClock) {
        return GpsTime.fromAndroidGnssClock(androidClock);
    }

    public GpsTime getEpoch() {
        return gpsTime;
    }

    /**
     * Reads the epoch as milliseconds since the Java epoch and presents that instant in the UTC
     * zone.
     */
    public ZonedDateTime getDayUTCTime() {
        return ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(gpsTime.getMillisSinceJavaEpoch()), ZoneId.of("UTC"));
    }

    /**
     * Delegates to the epoch's GpsTime, so it fails the same way as getDayUTCTime when no epoch
     * was computed.
     */
    public Pair<Integer,Double> getWeekSOWPair() {
        return gpsTime.getGpsWeekSecondNanos();
    }

    /**
     * Per-constellation counts, filled at the end of setupMeasurements from the svid sets.
     */
    public HashMap<Character,Integer> getNoOfSatellitesMap() {
        return noSatellitesInConstellations;
    }

    public HashMap<Character,HashSet<Integer>> getSatellitesInConstellations() {
        return this.satellitesInConstellations;
    }

}
