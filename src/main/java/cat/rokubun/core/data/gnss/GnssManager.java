package cat.rokubun.core.data.gnss;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssClock;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cat.rokubun.core.data.gnss.android.AndroidBatchListener;
import cat.rokubun.core.data.gnss.android.AndroidGnssBatch;
import cat.rokubun.core.data.gnss.android.AndroidMeasurementConverter;
import cat.rokubun.core.data.gnss.computation.GnssMeasurementEventConverter;
import cat.rokubun.core.data.gnss.computation.GpsTime;
import cat.rokubun.core.data.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

public class GnssManager implements LocationListener {

  private String TAG = "GnssManager";
  /**
   * NaN means no valid GNSS clock has been seen yet; hasGnssFix depends on this. Unregistering
   * the last listener sets it back to NaN.
   */
  public static double mOffsetClockInNanoSeconds = Double.NaN;

  private final LocationManager mLocationManager;
  private GnssMeasurementsEvent.Callback mGnssMeasurementsEventListener;
  private final ArrayList<GnssListener> mListeners;
  private final ArrayList<AndroidBatchListener> mAndroidListeners;
  private final Context mContext;
  private AndroidGnssBatch androidBatch;
  private static GnssManager gnssManager;
  private GpsTime mInitialTimeInNanos;

  /* Fused Location fields. */
  private FusedLocationProviderClient fusedLocationClient;
  private LocationRequest mLocationRequest;
  private long FLP_UPDATE_INTERVAL = 1000;
  private long FLP_FASTEST_INTERVAL = 1000;
  private FusedLocationProvider fusedLocationProvider;
  private Location lastLocation;


  /**
   * Shows a settings dialog when GPS is off; choosing No ends the whole process. A missing
   * permission is only logged.
   */
  private GnssManager(Context context) {
    mContext = context;
    mListeners = new ArrayList<>();
    mAndroidListeners = new ArrayList<>();
    mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext)
              .setTitle("Please activate location.")
              .setMessage("Click ok to go to settings.")
              .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
              })
              .setNegativeButton(android.R.string.no, (dialog, which) -> System.exit(0));
      alertDialogBuilder.show();
    }
    if (ActivityCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED  ) {
      Log.e(TAG, "Missing ACCESS_FINE_LOCATION permission");
    }
    /* Reference time; GNSS clocks earlier than this are ignored. */
    mInitialTimeInNanos = GpsTime.now();

    /* Get the Fused Location service. */
    fusedLocationProvider = FusedLocationProvider.getService(context);
    // Registers this manager as a fused listener, so FusedLocationProvider keeps lastLocation
    // updated.
    fusedLocationProvider.requestLocationUpdates(this);
  }

  /**
   * Returns the shared instance of this class, creating it on first use.
   *
   * @param context   The context object of current execution.
   * @return          The shared GnssManager instance.
   */
  public static GnssManager getService(Context context) {
    // Not synchronized; the first context passed is kept for good.
    if (gnssManager == null)
      gnssManager = new GnssManager(context);
    return gnssManager;
  }

  @SuppressLint("MissingPermission")
  public void registerListener( GnssListener listener, AndroidBatchListener... androidListeners ) {
    // This is called before the listener is added to the list.
    listener.onListenerRegistered();

    /* Start GNSS measurements when the first listener registers. */
    if (mGnssMeasurementsEventListener == null) {
      mGnssMeasurementsEventListener = new GnssMeasurementsEvent.Callback() {
        @Override
        public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
          // Drops clocks earlier than this manager's creation time and epochs whose GPS time is
          // behind the previous batch.
          if (isGnssClockValid( event.getClock() ) && !isMeasurementObsolete( event.getClock() )) {
            /* Update current value of mOffsetClock. */
            setOffsetClockInNanoSeconds( event.getClock() );
            /* Insert a break point at this line to debug GNSS events. */
            GnssMeasurementEventConverter.getRawBatchFromEvent(event);
            // Kept in a field so the next event can be checked against this epoch.
            androidBatch = AndroidMeasurementConverter.getObservableBatchFromEvent(event);
            /* Forward the batch and the raw event to every GNSS listener. */
            for (GnssListener listener : mListeners) {
              listener.onGnssObservableBatchReceived( androidBatch );
              listener.onGnssRawMeasurementEvent( event );
            }

            /* Loop in System listeners to return android formatted measurements. */
            for (AndroidBatchListener androidListener : mAndroidListeners) {
              /* Return measurements only if they are valid */
              if (androidBatch != null) androidListener.onAndroidGnssBatchReceived(androidBatch);
            }
          }
        }
        @Override
        public void onStatusChanged(int status) {
          for (GnssListener listener : mListeners)
            listener.onStatusChanged(status);
        }
      };

      // Only logs a warning; registration is attempted anyway.
      if (ContextCompat.checkSelfPermission( mContext, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
        Log.w(TAG, "Missing ACCESS_FINE_LOCATION permission");
      }

      // Registered once, when the first listener arrives.
      mLocationManager.registerGnssMeasurementsCallback(mGnssMeasurementsEventListener);
    }

    // Adding the same listener twice makes it receive every event twice.
    mListeners.add(listener);
    for (AndroidBatchListener l:
            androidListeners) {
      mAndroidListeners.add(l);
    }
  }

  /**
   * Android batch listeners added here do not start measurements on their own.
   */
  public void registerAndroidListener(AndroidBatchListener androidListener) {
    mAndroidListeners.add(androidListener);
  }

  public void registerAndroidNavigationListener(GnssNavigationMessage.Callback callback){
    if (callback != null){
      mLocationManager.registerGnssNavigationMessageCallback(callback);
    }
  }

  @SuppressLint("MissingPermission")
  public void unregisterListener(GnssListener listener) {
    mListeners.remove(listener);
    Log.i(TAG, "remove GnssListener: " + listener.getClass().getName());
    for (GnssListener wrl : mListeners) {
      Log.i(TAG, "running WifiRangingListener: " + wrl.getClass().getName());
    }

    /* Stop GNSS measures runtime from location Manager if no more subscribers. */
    if (mListeners.size() == 0 && mGnssMeasurementsEventListener != null) {
      // Measurements stop only when the last GnssListener leaves; Android batch listeners do not
      // keep them running.
      mLocationManager.unregisterGnssMeasurementsCallback( mGnssMeasurementsEventListener );
      mGnssMeasurementsEventListener = null;
      mOffsetClockInNanoSeconds = Double.NaN;
      GnssMeasurementEventConverter.resetConverterState();
    }
  }

  @SuppressLint("MissingPermission")
  public void unregisterListeners(GnssListener listener, AndroidBatchListener... androidListeners) {
    mListeners.remove(listener);
    for (AndroidBatchListener a:
            androidListeners) {
      mAndroidListeners.remove(a);
    }

    /* Stop GNSS measures runtime from location Manager if no more subscribers. */
    if (mListeners.size() == 0 && mGnssMeasurementsEventListener != null) {
      mLocationManager.unregisterGnssMeasurementsCallback( mGnssMeasurementsEventListener );
      mGnssMeasurementsEventListener = null;
      mOffsetClockInNanoSeconds = Double.NaN;
      GnssMeasurementEventConverter.resetConverterState();
    }
  }

  /**
   * Removes the listener without stopping measurements, even when none remain.
   */
  public void unregisterGnssListener(GnssListener listener) {
    mListeners.remove(listener);
  }

  public void stop() {
    // Clears listeners, then stops the measurement callback as the last unregister does.
    mListeners.clear();
    unregisterListeners(null);
  }

  /**
   * This method can be used by other objects to check if the instance has a current possitioning fix.
   *
   * @return    Returns true when gps is able to calculate the android / gnss offset clock.
   */
  public static boolean hasGnssFix() {
    // True after any valid clock, until the last listener unregisters.
    return !Double.isNaN(mOffsetClockInNanoSeconds);
  }

  /** The GNSS clock is valid only if it is not earlier than the manager's start time. */
  private boolean isGnssClockValid(GnssClock clock) {
    GpsTime gnssTime = GpsTime.fromAndroidGnssClock(clock);
    return gnssTime.getNanosSinceGpsEpoch() >= mInitialTimeInNanos.getNanosSinceGpsEpoch();
  }

  /**
   * Compares the whole GPS time, so a week rollover does not count as obsolete.
   */
  private boolean isMeasurementObsolete(GnssClock clock) {
    if(clock == null || androidBatch == null)
      return false;
    GpsTime gnssTime = GpsTime.fromAndroidGnssClock(clock);
    return gnssTime.getNanosSinceGpsEpoch() < androidBatch.getEpoch().getNanosSinceGpsEpoch();
  }

  /**
   * Set current gps clock vs android offset clock.
   * @param clock
   */
  private void setOffsetClockInNanoSeconds(GnssClock clock){
    /* Here we check the clock offset between android CPUTime and GnssClock of the device. */
    double gnssClockTimeInNanos = GpsTime.fromAndroidGnssClock(clock).getNanosSinceGpsEpoch();
    double androidTimeInNanos = GpsTime.now().getNanosSinceGpsEpoch();
    // Positive when the GNSS clock runs ahead of the device clock, e.g. GNSS 1000 ns minus device
    // 400 ns gives 600.
    mOffsetClockInNanoSeconds = gnssClockTimeInNanos - androidTimeInNanos;
  }

  public Location getLastLocation(){
    return lastLocation;
  }

  @Override
  public void onLocationChanged(Location location) {
    if (location != null)
      lastLocation = location;
  }

}
