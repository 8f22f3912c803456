/*
 * Receives averaged sensor samples, periodic noise descriptions and registration callbacks from
 * SensorsCoreManager.
 */
package cat.rokubun.core.data.sensors;

public interface SensorsListener {
    void onSensorsInformationReceived(SensorsMeasurement measurement);

    void onSensorsNoiseInformationReceived(SensorsMeasurementNoise measurementNoise);

    void onListenerRegistered();

    void onListenerUnregistered();
}
