/*
 * Holds one WiFi measurement as values fixed by the constructor: the access point's BSSID and
 * SSID, a distance and its standard deviation in millimetres, signal strength, an int flag for
 * 802.11mc capability, frequency, channel width, the attempted and successful measurement counts
 * and a millisecond timestamp.
 */
package cat.rokubun.core.data.wifi;

/**
 * It contains a WiFi measurement and its metadata.
 */
@SuppressWarnings("unused")
public class WifiMeasurement {

    private long elapsedRealtimeMillis;
    private String bssid;
    private String ssid;
    private int distanceMm;
    private int distanceStdDevMm;
    private int rssi;
    private int is80211mcCapable;
    private int frequency;
    private int channelNumber;
    private int channelWidth;
    private int numSuccessfulMeasurements;
    private int numAttemptedMeasurements;

    /**
     * Mind the parameter order: channelWidth comes before the two counts, and attempted comes
     * before successful, the reverse of the field order, so swapped arguments silently mix up the
     * counts.
     */
    public WifiMeasurement(long elapsedRealtimeMillis, String bssid, String ssid, int distanceMm,
                           int distanceStdDevMm, int rssi, int is80211mcCapable, int frequency,
                           int channelWidth, int numAttemptedMeasurements,
                           int numSuccessfulMeasurements) {
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
        this.bssid = bssid;
        this.ssid = ssid;
        this.distanceMm = distanceMm;
        this.distanceStdDevMm = distanceStdDevMm;
        this.rssi = rssi;
        this.is80211mcCapable = is80211mcCapable;
        this.frequency = frequency;
        this.channelWidth = channelWidth;
        this.numAttemptedMeasurements = numAttemptedMeasurements;
        this.numSuccessfulMeasurements = numSuccessfulMeasurements;
    }

    public int getNumAttemptedMeasurements() {
        return numAttemptedMeasurements;
    }

    public int getNumSuccessfulMeasurements() {
        return numSuccessfulMeasurements;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
    }

    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public int getDistanceMm() {
        return distanceMm;
    }

    public int getDistanceStdDevMm() {
        return distanceStdDevMm;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Returns the stored int rather than a boolean; the adapter passes 1 for a responder and 0
     * otherwise.
     */
    public int isIs80211mcCapable() {
        return is80211mcCapable;
    }

    public int getFrequency() { return frequency; }

    public int getChannelWidth() { return channelWidth; }


    @Override
    public String toString() {
        // The text includes the BSSID, distance, its standard deviation, RSSI and the capability
        // flag.
        return "WifiMeasurement{" +
                "bssid='" + bssid + '\'' +
                ", distanceMm=" + distanceMm +
                ", distanceStdDevMm=" + distanceStdDevMm +
                ", rssi=" + rssi +
                ", is80211mcCapable=" + is80211mcCapable +
                '}';
    }
}
