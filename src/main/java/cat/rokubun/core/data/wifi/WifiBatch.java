/*
 * Groups the WiFi measurements taken at one epoch with that epoch as a GpsTime, which stays null
 * when the no-argument constructor is used.
 */
package cat.rokubun.core.data.wifi;

import cat.rokubun.core.data.gnss.computation.GpsTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the output WiFi measurements on a single epoch.
 */
public class WifiBatch {

    private List<WifiMeasurement> measurements;
    private GpsTime epoch;

    public WifiBatch() {
        this.epoch = null;
        this.measurements = new ArrayList<>();
    }

    public WifiBatch(GpsTime epoch) {
        this.epoch = epoch;
        this.measurements = new ArrayList<>();
    }

    public WifiBatch(GpsTime epoch, List<WifiMeasurement> measurements) {
        this.epoch = epoch;
        // Keeps the caller's list itself rather than a copy, so changes made through either
        // reference are shared and addMeasurement appends to that same list, which must therefore
        // accept additions.
        this.measurements = measurements;
    }

    public List<WifiMeasurement> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(List<WifiMeasurement> measurements) {
        this.measurements = measurements;
    }

    public void addMeasurement(WifiMeasurement wifiMeasurement){
        this.measurements.add(wifiMeasurement);
    }

    public GpsTime getEpoch() {
        return epoch;
    }

    public void setEpoch(GpsTime epoch) {
        this.epoch = epoch;
    }
}
