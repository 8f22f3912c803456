/*
 * Turns Wifi scan, non-RTT and ranging batches into CSV rows stamped with the most recent location
 * fix. The constructor registers with the ranging manager and emits the header once. After that,
 * onLocationChanged keeps lastKnownLocation current. Each batch callback passes its batch to
 * writeWifiBatchToFile, which formats one row per measurement and hands the joined text to the
 * LineListener as a single string. Until a fix arrives, rows carry the all-zero placeholder
 * location.
 */
package cat.rokubun.core.logger.listeners;

import android.content.Context;

import cat.rokubun.core.data.gnss.LocationListener;
import cat.rokubun.core.data.gnss.computation.GpsTime;
import cat.rokubun.core.data.location.Location;
import cat.rokubun.core.data.wifi.WifiBatch;
import cat.rokubun.core.data.wifi.WifiMeasurement;
import cat.rokubun.core.data.wifi.WifiRangingListener;
import cat.rokubun.core.data.wifi.WifiRangingManager;

import java.util.List;
import java.util.Locale;

/**
 * Writes Wifi scan and ranging measurements as CSV lines, tagged with the last known location.
 */
public class WifiListener implements WifiRangingListener, LocationListener {

    private LineListener listener;

    private String TAG = "WifiListener";

    private WifiRangingManager wifiRangingManager;

    private Location lastKnownLocation;

    /**
     * Column order here must match the argument order in rangingToCsvString, because a reader
     * splitting on commas relies on the twenty fields lining up. The MacAddress column is filled
     * from getBssid.
     */
    private final String HEADER = "Wifi," +
            "ElapsedRealtimeMillis," +
            "gpsWeek," +
            "gpsSow," +
            "MacAddress," +
            "Ssid," +
            "DistanceMm," +
            "DistanceStdDevMm," +
            "Rssi," +
            "Frequency," +
            "ChannelWidthMHz," +
            "PositionProvider," +
            "Latitude," +
            "Longitude," +
            "Altitude," +
            "Speed," +
            "PositionAccuracy," +
            "IsRttResponder," +
            "AttemptedMeasurement," +
            "SuccessfulMeasurements";

    public WifiListener(LineListener listener, Context context) {

        // Registration, the placeholder location, the listener and the header are set up only when
        // the service exists. Otherwise listener stays null and sendToListener drops every line.
        wifiRangingManager = WifiRangingManager.getService(context);
        if (wifiRangingManager != null) {
            wifiRangingManager.registerListener(this);
            // Set before any batch can arrive, so rangingToCsvString always has a location to
            // read.
            setLastLocationToZero();
            this.listener = listener;
            listener.onHeader(HEADER);
        }

    }

    private void setLastLocationToZero() {
        lastKnownLocation = new Location(0.0, 0.0, 0.0, 0.0);
    }

    private void writeWifiBatchToFile(WifiBatch batch) {
        StringBuilder wifiStrBuilder = new StringBuilder();
        GpsTime epoch = batch.getEpoch();
        List<WifiMeasurement> measurements = batch.getMeasurements();
        for (WifiMeasurement measurement : measurements) {
            if (lastKnownLocation != null) {
                wifiStrBuilder.append(rangingToCsvString(epoch, measurement)).append("\n");
            }
        }
        // Rows are joined with newlines. The regex collapses runs of newlines and trim drops the
        // trailing one, so a three-measurement batch arrives as three lines with no blank line
        // after them. An empty batch sends an empty string.
        sendToListener(wifiStrBuilder.toString().replaceAll("\n+", "\n").trim());
    }

    private String rangingToCsvString(GpsTime epoch, WifiMeasurement measurement) {
        // A zero distance means no range was measured, so both distance columns are left empty.
        // The row then shows two consecutive empty fields between Ssid and Rssi instead of "0,0".
        String distanceMm = (measurement.getDistanceMm() == 0) ? "" : String.valueOf(measurement.getDistanceMm());
        String distanceStdDevMm = (measurement.getDistanceMm() == 0) ? "" : String.valueOf(measurement.getDistanceStdDevMm());
        // Locale.ENGLISH forces '.' as the decimal separator for the %f fields, so a locale that
        // uses decimal commas cannot split a number into extra columns. Each %f prints six
        // decimals.
        return String.format(Locale.ENGLISH, "Wifi,%d,%d,%d,%s,%s,%s,%s,%d,%d,%d,%s,%f,%f,%f,%f,%f,%d,%d,%d",
                measurement.getElapsedRealtimeMillis(),
                epoch.getGpsWeek(),
                epoch.getGpsSecondsOfTheWeek(),
                measurement.getBssid(),
                measurement.getSsid(),
                distanceMm,
                distanceStdDevMm,
                measurement.getRssi(),
                measurement.getFrequency(),
                measurement.getChannelWidth(),
                lastKnownLocation.getProvider(),
                lastKnownLocation.getLatitude(),
                lastKnownLocation.getLongitude(),
                lastKnownLocation.getHeight(),
                lastKnownLocation.getSpeed(),
                lastKnownLocation.getAccuracy(),
                measurement.isIs80211mcCapable(),
                measurement.getNumAttemptedMeasurements(),
                measurement.getNumSuccessfulMeasurements());
    }

    private void sendToListener(String line){
        if (listener != null)
            listener.onNewLineReceived(line);
    }

    public void unregisterListener() {
        wifiRangingManager.unregisterListener(this);
    }

    @Override
    public void onListenerRegistered() {

    }

    @Override
    public void onListenerUnregistered() {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Null updates are ignored, so the previous fix is kept rather than the location columns
        // being cleared.
        if (location != null) {
            lastKnownLocation = location;
        }
    }

    @Override
    public void onWifiScanReceived(WifiBatch batch) {
        writeWifiBatchToFile(batch);
    }

    @Override
    public void onWifiNotRTTReceived(WifiBatch batch) {
        writeWifiBatchToFile(batch);
    }

    @Override
    public void onRangingResultReceived(WifiBatch batch) {
        writeWifiBatchToFile(batch);
    }

}
