/*
 * Wraps the Google Play services fused location client in one lazily created shared instance.
 * Building it requests high-accuracy updates about once per second and starts a query for the
 * cached fix. Each update is converted to the library's Location and passed to every registered
 * listener in order. After that it is stored as the last location, which getLastLocation returns
 * without waiting.
 */
package cat.rokubun.core.data.gnss;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import cat.rokubun.core.data.location.Location;
import cat.rokubun.core.data.location.LocationProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is a wrapper for Android native Fused location and its callbacks.
 *
 * It forwards location updates to the registered listeners and stores the last
 * available fix.
 */
public class FusedLocationProvider implements LocationProvider {

  /**
   * Created by the first getService call and kept from then on, so later calls ignore their
   * context argument.
   */
  private static FusedLocationProvider fusedLocationProvider;
  private FusedLocationProviderClient fusedLocationClient;
  private LocationRequest mLocationRequest;
  private Context mContext;
  /**
   * An ArrayList allows duplicates, so a listener added twice is notified twice until it is
   * removed twice.
   */
  private final ArrayList<LocationListener> locationListeners;
  /**
   * LocationRequest intervals are in milliseconds, so both values ask for about one fix per
   * second.
   */
  private long FLP_UPDATE_INTERVAL = 1000;
  private long FLP_FASTEST_INTERVAL = 1000;
  /**
   * Holds the newest fix from either an update or the cached-fix query; null until one arrives.
   */
  private Location lastLocation;

  private FusedLocationProvider(Context context) {
    mContext = context;
    /* Initiate location subscribers. */
    locationListeners = new ArrayList<>();

    // This must run before getLastLocation, because it creates fusedLocationClient, which
    // getLastLocation dereferences.
    startLocationUpdates();

    getLastLocation();

  }

  /**
   * Returns the shared instance of this class, creating it on first use.
   *
   * @param context   The context object of current execution.
   * @return          The shared FusedLocationProvider instance.
   */
  public static FusedLocationProvider getService(Context context) {
    if (fusedLocationProvider == null)
      fusedLocationProvider = new FusedLocationProvider(context);
    return fusedLocationProvider;
  }

  @Override
  public void requestLocationUpdates(LocationListener locationListener) {
    locationListeners.add(locationListener);
  }

  @Override
  public void removeLocationUpdates(LocationListener locationListener) {
    // Removes one matching entry; a listener that is not registered leaves the list unchanged.
    locationListeners.remove(locationListener);
  }

  /**
   * Starts fused location updates and forwards them to onLocationChanged.
   *
   */
  @SuppressLint("MissingPermission")
  private void startLocationUpdates() {
    mLocationRequest = new LocationRequest();
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    mLocationRequest.setInterval(FLP_UPDATE_INTERVAL);
    mLocationRequest.setFastestInterval(FLP_FASTEST_INTERVAL);

    if (fusedLocationClient == null)
      fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

    // Updates are requested only if fine or coarse permission is granted; otherwise the method
    // returns without an error and no updates arrive.
    if ( ActivityCompat.checkSelfPermission( mContext, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission( mContext, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
      /* Location permission not granted. */
      return;
    }

    // Results are delivered on the looper of the thread running this method.
    fusedLocationClient.requestLocationUpdates(mLocationRequest, new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        // Results without a fix are skipped.
        if (locationResult.getLastLocation() != null){
          // Only timestamp, provider, position, altitude, accuracy and speed are copied into the
          // library's Location.
          Location location =
                  new Location(
                          locationResult.getLastLocation().getElapsedRealtimeNanos(),
                          locationResult.getLastLocation().getProvider(),
                          locationResult.getLastLocation().getLatitude(),
                          locationResult.getLastLocation().getLongitude(),
                          locationResult.getLastLocation().getAltitude(),
                          locationResult.getLastLocation().getAccuracy(),
                          locationResult.getLastLocation().getSpeed());
          onLocationChanged( location );
        }
      }
    }, Looper.myLooper());

  }

  private void setLastLocation(Location location){
    lastLocation = location;
  }

  @SuppressLint("MissingPermission")
  public Location getLastLocation() {
    if (lastLocation == null) {
      // The query is asynchronous, so the value returned below is whatever is stored now. The
      // first call usually returns null, and the cached fix is stored later without notifying
      // listeners.
      fusedLocationClient.getLastLocation()
              .addOnSuccessListener(androidLocation -> {
                // The cached fix is null when the device has none.
                if (androidLocation != null) {
                  lastLocation = new Location(
                          androidLocation.getElapsedRealtimeNanos(),
                          androidLocation.getProvider(),
                          androidLocation.getLatitude(),
                          androidLocation.getLongitude(),
                          androidLocation.getAltitude(),
                          androidLocation.getAccuracy(),
                          androidLocation.getSpeed());
                }
              });
    }
    return lastLocation;
  }

  /**
   * This method triggers the location changed event to subscribers.
   * @param location
   */
  public void onLocationChanged(Location location) {
    /* Loop through subscribers and trigger to them the new location. */
    LocationListener m;
    // Listeners run before lastLocation is updated, so calling getLastLocation inside a callback
    // still returns the previous fix. A listener must not add or remove listeners here, or the
    // iterator throws ConcurrentModificationException.
    Iterator<LocationListener> it = locationListeners.iterator();
    while (it.hasNext()) {
      m = it.next();
      m.onLocationChanged(location);
    }
    /* Update the last known location. */
    setLastLocation( location );

  }

}
