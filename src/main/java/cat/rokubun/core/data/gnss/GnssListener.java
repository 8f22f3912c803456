/*
 * Callbacks a GNSS subscriber receives: registration, raw measurement events, converted batches,
 * status changes and unregistration.
 */
package cat.rokubun.core.data.gnss;

import android.location.GnssMeasurementsEvent;

import cat.rokubun.core.data.gnss.android.AndroidGnssBatch;

public interface GnssListener {

  void onListenerRegistered();

  void onGnssRawMeasurementEvent(GnssMeasurementsEvent event);

  void onGnssObservableBatchReceived(AndroidGnssBatch batch);

  void onStatusChanged(int status);

  void onListenerUnregistered();

}
