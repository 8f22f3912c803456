/*
 * Sorts WiFi scan entries into lists of 802.11mc responders and non-responders, and turns scans or
 * RTT ranging results into WifiBatch objects stamped with the current GPS time. A new scan is
 * first filed by its reported responder status, replacing any older entry for the same BSSID; each
 * non-responder then gets a flag bit set and moves to the supporting list if it then reports as a
 * responder. Unless single-scan mode is on, supporting entries older than two minutes are dropped.
 * Ranging conversions look up scan metadata by MAC address in the supporting list, so they depend
 * on scans handled earlier.
 */
package cat.rokubun.core.data.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.rtt.RangingResult;
import android.os.SystemClock;
import android.util.Log;

import cat.rokubun.core.data.gnss.computation.GpsTime;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Can handle Wifi Scan sets and convert into WifiBatches:
 *      1. RTT Ranging results
 *      2. Errored Ranging results
 *      3. Non-RTT supporting results - Scans
 *      4. RTT supporting results - Scans
 */
public class WifiMeasurementAdapter {

    /**
     * After each scan is handled, a BSSID sits in at most one of these two lists, because filing
     * removes it from both first and promotion removes it from this one.
     */
    private List<ScanResult> nonSupportingRttScanResults;
    private List<ScanResult> supportingRttScanResults;
    private List<ScanResult> wifiScanResults;
    /**
     * Responder status, 1 or 0, per BSSID, taken from the first scan that reports it and never
     * overwritten; it is recorded before setAsRtt changes the entry's flags, so it keeps the
     * status the scan originally reported.
     */
    private HashMap<String, Integer> bssidRespondersHash;

    /**
     * 120,000,000 microseconds, the age past which RTT-capable scans are dropped.
     */
    private final double TWO_MINUTES_IN_MICROS = 120000000;

    /**
     * True when setSingleScan received -1; stale supporting entries are then not pruned.
     */
    private boolean isSingleScan;

    public WifiMeasurementAdapter() {
        createWifiLists();
    }

    /**
     * Files and promotes one initial scan like handleNewScanResult, but never prunes old entries.
     */
    public WifiMeasurementAdapter(List<ScanResult> scanResults) {
        this.nonSupportingRttScanResults = new ArrayList<>();
        this.supportingRttScanResults = new ArrayList<>();
        this.bssidRespondersHash = new HashMap<>();

        setWifiScanResults(scanResults);
        setAllRttScanResults(nonSupportingRttScanResults);
    }

    private void createWifiLists() {
        this.wifiScanResults = new ArrayList<>();
        this.nonSupportingRttScanResults = new ArrayList<>();
        this.supportingRttScanResults = new ArrayList<>();
        this.bssidRespondersHash = new HashMap<>();
    }

    /**
     * Order matters: entries are filed and the responder map filled before setAllRttScanResults
     * alters flags, and pruning comes last so entries just promoted are also checked for age.
     */
    public void handleNewScanResult(List<ScanResult> scanResults) {
        setWifiScanResults(scanResults);
        setAllRttScanResults(this.nonSupportingRttScanResults);

        if(!isSingleScan) {
            removeObsoleteMeasurements();
        }

        Log.i("WIFI", "Scan handled to lists");
    }

    /**
     * Skips entries with a negative channel width. Each kept entry first replaces any earlier
     * entry with the same BSSID in either list, so a re-seen access point keeps only its newest
     * scan; for example, a BSSID held in the supporting list from an old scan and now reported as
     * a non-responder is removed there and added to the non-supporting list.
     */
    private void setWifiScanResults(List<ScanResult> scanResults) {
        wifiScanResults = scanResults;

        for (ScanResult result: scanResults) {
            if (result.channelWidth < 0) {
                continue;
            }

            if(!bssidRespondersHash.containsKey(result.BSSID)) {
                this.bssidRespondersHash.put(result.BSSID, getIntRTTResponder(result.is80211mcResponder()));
            }

            removeScanIfExists(result);

            if (result.is80211mcResponder()) {
                this.supportingRttScanResults.add(result);
            } else {
                this.nonSupportingRttScanResults.add(result);
            }
        }
    }

    private void removeScanIfExists(ScanResult scanResult) {
        Predicate<ScanResult> condition = i -> i.BSSID.equals(scanResult.BSSID);
        nonSupportingRttScanResults.removeIf(condition);
        supportingRttScanResults.removeIf(condition);
    }

    /**
     * Both callers pass the non-supporting list; setAsRtt adds promoted entries to the other list,
     * so this list is not changed during the loop, and cleanNonRttSupportList removes the promoted
     * BSSIDs from it afterwards.
     */
    private void setAllRttScanResults(List<ScanResult> scanResults) {
        wifiScanResults = scanResults;

        for (ScanResult result: wifiScanResults) {
            setAsRtt(result);
        }

        cleanNonRttSupportList();
    }

    /**
     * ORs 0x2 into the ScanResult's private flags field through reflection; if the field is
     * missing or inaccessible, the stack trace is printed and the flags stay as they were. The
     * entry joins the supporting list only if is80211mcResponder() then returns true.
     */
    private void setAsRtt(ScanResult scanResult) {
        try {
            Field f = scanResult.getClass().getDeclaredField("flags"); //NoSuchFieldException
            f.setAccessible(true);
            f.setLong(scanResult, f.getLong(scanResult) | 0x2L);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        if (scanResult.is80211mcResponder()) {
            supportingRttScanResults.add(scanResult);
        }
    }

    /**
     * Drops from the non-supporting list every BSSID that now also appears in the supporting list.
     */
    private void cleanNonRttSupportList() {
        for(ScanResult supportRtt: supportingRttScanResults) {
            Predicate<ScanResult> condition = i -> i.BSSID.equals(supportRtt.BSSID);
            nonSupportingRttScanResults.removeIf(condition);
        }
    }

    /**
     * Keeps only successful results that pass isQualityFulfilled; the batch epoch is the time of
     * conversion, not of ranging.
     */
    public WifiBatch convertRangingResultsToWifiMeasurement(List<RangingResult> rangingResults) {
        List<WifiMeasurement> measurements = new ArrayList<>();
        GpsTime epoch = GpsTime.now();

        for (RangingResult result: rangingResults) {
            if (result.getStatus() == RangingResult.STATUS_SUCCESS &&
                    isQualityFulfilled(result)) {
                measurements.add(convertRangingResultToWifiMeasurement(result));
            }
        }

        return new WifiBatch(epoch, measurements);
    }

    /**
     * Needs a success ratio strictly above 0.8, computed in double: 9 of 10 gives 0.9 and passes,
     * while 8 of 10 gives exactly 0.8 and fails; zero attempted or zero successful fails before
     * the division.
     */
    public boolean isQualityFulfilled(RangingResult result) {
        return result.getNumSuccessfulMeasurements() != 0 &&
                result.getNumAttemptedMeasurements() != 0 &&
                result.getNumSuccessfulMeasurements() * 1.0 /
                result.getNumAttemptedMeasurements() > 0.8;
    }

    private WifiMeasurement convertRangingResultToWifiMeasurement(RangingResult result) {
        // The MAC address string is the key for the metadata lookups below, matched against BSSIDs
        // in the supporting list; with no match the SSID is empty, frequency 0 and channel width
        // -1, and the responder flag comes from the map, defaulting to 0.
        String macAddress = result.getMacAddress().toString();

        return new WifiMeasurement(
                result.getRangingTimestampMillis(),
                macAddress,
                getSSID(macAddress),
                result.getDistanceMm(),
                result.getDistanceStdDevMm(),
                result.getRssi(),
                getRTTResponder(macAddress),
                getFrequency(macAddress),
                getChannelWidth(macAddress),
                result.getNumAttemptedMeasurements(),
                result.getNumSuccessfulMeasurements()
                );
    }

    /**
     * Converts the results whose status is not success into measurements without distance, leaving
     * out those that no supporting scan matches.
     */
    public WifiBatch convertNonRangingResultsToWifiMeasurement(List<RangingResult> rangingResults) {
        List<WifiMeasurement> measurements = new ArrayList<>();
        GpsTime epoch = GpsTime.now();

        for (RangingResult result: rangingResults) {
            if (result.getStatus() != RangingResult.STATUS_SUCCESS) {

                WifiMeasurement wifiMeasurement = convertNonRangingResultToWifiMeasurement(result);
                if(wifiMeasurement == null){
                    continue;
                }
                measurements.add(wifiMeasurement);
            }
        }

        return new WifiBatch(epoch, measurements);
    }

    private WifiMeasurement convertNonRangingResultToWifiMeasurement(RangingResult result) {
        String macAddress = result.getMacAddress().toString();

        // A zero timestamp means no supporting entry has this BSSID, or its scan timestamp was
        // under 1000 microseconds; either way the result is dropped.
        long timestamp = getTimestamp(macAddress);
        if(timestamp == 0L){
            return null;
        }

        // Distance, its deviation and both counts are 0; RSSI and timestamp come from the matching
        // scan rather than the ranging result.
        return new WifiMeasurement(
                timestamp,
                macAddress,
                getSSID(macAddress),
                0,
                0,
                getRSSI(macAddress),
                getRTTResponder(macAddress),
                getFrequency(macAddress),
                getChannelWidth(macAddress),
                0,
                0
        );
    }

    public List<ScanResult> getSupportingRttScanResults() {
        return supportingRttScanResults;
    }

    public List<ScanResult> getNonSupportingRttScanResults() {
        return nonSupportingRttScanResults;
    }

    /**
     * Builds a fresh batch from the current supporting list on every call; the list itself is not
     * cleared.
     */
    public WifiBatch getWifiMeasurementsSupportingRttRanging() {
        return convertScanResultsToWifiBatch(supportingRttScanResults);
    }

    public WifiBatch getWifiMeasurementsNonSupportingRttRanging() {
        return convertScanResultsToWifiBatch(nonSupportingRttScanResults);
    }

    /**
     * Converts every entry without filtering; the epoch is the time of this call.
     */
    public WifiBatch convertScanResultsToWifiBatch(List<ScanResult> scanResults) {
        List<WifiMeasurement> measurements = new ArrayList<>();
        GpsTime epoch = GpsTime.now();

        for (ScanResult result: scanResults) {
            measurements.add(convertScanResultToWifiMeasurement(result));
        }

        return new WifiBatch(epoch, measurements);
    }

    private WifiMeasurement convertScanResultToWifiMeasurement(ScanResult result) {
        // Scans carry no distance; zero attempted measurements marks a non-ranging result.
        int distanceMm = 0;
        int distanceStdDevMm = 0;

        // ScanResult.timestamp is in microseconds since boot, so dividing by 1000 gives
        // milliseconds, e.g. 5,000,000 becomes 5,000; the channel width code is mapped by
        // getChannelWidth(int).
        return new WifiMeasurement(
                result.timestamp / 1000,
                result.BSSID,
                getNoCommasSSID(result.SSID),
                distanceMm,
                distanceStdDevMm,
                result.level,
                getRTTResponder(result.BSSID),
                result.frequency,
                getChannelWidth(result.channelWidth),
                0,
                0
        );
    }

    private int getChannelNumber(int freq) {
        int channelNumber = 0;
        switch(freq) {
            case 2412: channelNumber = 1; break;
            case 2417: channelNumber = 2; break;
            case 2422: channelNumber = 3; break;
            case 2427: channelNumber = 4; break;
            case 2432: channelNumber = 5; break;
            case 2437: channelNumber = 6; break;
            case 2442: channelNumber = 7; break;
            case 2447: channelNumber = 8; break;
            case 2452: channelNumber = 9; break;
            case 2457: channelNumber = 10; break;
            case 2462: channelNumber = 11; break;
            case 2467: channelNumber = 12; break;
            case 2472: channelNumber = 13; break;
            case 2484: channelNumber = 14; break;
            case 5180: channelNumber = 36; break;
            case 5200: channelNumber = 40; break;
            case 5220: channelNumber = 44; break;
            case 5240: channelNumber = 48; break;
            case 5260: channelNumber = 52; break;
            case 5280: channelNumber = 56; break;
            case 5300: channelNumber = 60; break;
            case 5320: channelNumber = 64; break;
            case 5500: channelNumber = 100; break;
            case 5520: channelNumber = 104; break;
            case 5540: channelNumber = 108; break;
            case 5560: channelNumber = 112; break;
            case 5580: channelNumber = 116; break;
            case 5600: channelNumber = 120; break;
            case 5620: channelNumber = 124; break;
            case 5640: channelNumber = 128; break;
            case 5660: channelNumber = 132; break;
            case 5680: channelNumber = 136; break;
            case 5700: channelNumber = 140; break;
            case 5745: channelNumber = 149; break;
            case 5765: channelNumber = 153; break;
            case 5785: channelNumber = 157; break;
            case 5805: channelNumber = 161; break;
            case 5825: channelNumber = 165; break;
        }

        return channelNumber;
    }

    /**
     * Codes outside 0 to 4 fall to -1, the same value the lookup by MAC address returns when no
     * scan matches.
     */
    private int getChannelWidth(int channelWidth) {
        int channelW = -1;

        switch(channelWidth) {
            case 0:
                channelW = 20; /* CHANNEL_WIDTH_20MHZ */
                break;
            case 1:
                channelW = 40; /* CHANNEL_WIDTH_40MHZ */
                break;
            case 2:
                channelW = 80; /* CHANNEL_WIDTH_80MHZ */
                break;
            case 3:
                channelW = 160; /* CHANNEL_WIDTH_160MHZ */
                break;
            case 4:
                channelW = 8080; /* CHANNEL_WIDTH_80MHZ_PLUS_MHZ */
                break;
            default:
                channelW = -1; /* CHANNEL_WIDTH_UNKNOWN */
                break;
        }

        return channelW;
    }

    /**
     * Each lookup by MAC address searches only the supporting list and uses the first entry whose
     * BSSID equals the given string exactly.
     */
    private int getChannelWidth(String macAddress) {
        int channelWidth = -1;

        for(ScanResult s: supportingRttScanResults) {
            if(s.BSSID.equals(macAddress)) {
                return getChannelWidth(s.channelWidth);
            }
        }

        return channelWidth;
    }

    /**
     * Returns 0 when no supporting entry matches.
     */
    private int getFrequency(String macAddress) {
        int frequency = 0;

        for(ScanResult s: supportingRttScanResults) {
            if(s.BSSID.equals(macAddress)) {
                return s.frequency;
            }
        }

        return frequency;
    }

    /**
     * Returns the comma-stripped SSID of the first supporting entry with this BSSID, or an empty
     * string when none matches.
     */
    private String getSSID(String macAddress) {
        ArrayList<String> ssid = new ArrayList<>();

        for(ScanResult s: supportingRttScanResults) {
            if(s.BSSID.equals(macAddress)) {
                ssid.add(getNoCommasSSID(s.SSID));

                return getNoCommasSSID(s.SSID);
            }
        }

        if(ssid.size() == 1) {
            return ssid.get(0);
        } else if (ssid.size() > 1)  {
            return ssid.stream()
                    .filter(Objects::nonNull)
                    .filter(s -> !s.isEmpty())
                    .findFirst().toString();
        }

        return "";
    }

    private String getNoCommasSSID(String ssid) {
        return ssid.replaceAll(",", "");
    }

    /**
     * Returns the scan level of the first matching supporting entry, or 0 when none matches.
     */
    private int getRSSI(String macAddress) {
        int rssi = 0;

        for(ScanResult s: supportingRttScanResults) {
            if(s.BSSID.equals(macAddress)) {
                return s.level;
            }
        }

        return rssi;
    }

    /**
     * A BSSID never seen in a scan defaults to 0.
     */
    private int getRTTResponder(String macAddress) {
        Integer responder = bssidRespondersHash.get(macAddress);

        return (responder != null) ? responder : 0;
    }

    private int getIntRTTResponder(boolean is80211mcResponder) {
        int responder;

        if(is80211mcResponder) {
            responder = 1;
        } else {
            responder = 0;
        }

        return responder;
    }

    /**
     * Converts the matching scan's timestamp from microseconds to milliseconds; 0 serves as the
     * no-match marker that makes convertNonRangingResultToWifiMeasurement drop the result.
     */
    private long getTimestamp(String macAddress) {
        long timestamp = 0;

        for(ScanResult s: supportingRttScanResults) {
            if(s.BSSID.equals(macAddress)) {
                return s.timestamp / 1000;
            }
        }

        return timestamp;
    }

    /**
     * Both sides are in microseconds since boot: at 300,000 ms the reference is 300,000,000, so an
     * entry stamped 150,000,000 is 150,000,000 old, over the 120,000,000 limit, and is removed.
     * Only the supporting list is pruned.
     */
    private void removeObsoleteMeasurements() {
        long refTimeMicros = SystemClock.elapsedRealtime() * 1000;

        Predicate<ScanResult> condition = i -> (refTimeMicros - i.timestamp) > TWO_MINUTES_IN_MICROS;
        supportingRttScanResults.removeIf(condition);
    }

    /**
     * A period of -1 turns pruning off; any other value turns it back on.
     */
    public void setSingleScan(int scanSamplingPeriod) {
        this.isSingleScan = (scanSamplingPeriod == -1);
    }
}
