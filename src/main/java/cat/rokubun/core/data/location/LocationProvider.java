package cat.rokubun.core.data.location;

import cat.rokubun.core.data.gnss.LocationListener;

import io.reactivex.annotations.NonNull;

/**
 * Interface to register or unregister providers of location updates.
 */
public interface LocationProvider {

  /**
   * Callers register a listener here and must remove the same instance to stop updates.
   */
  @NonNull
  void requestLocationUpdates(LocationListener listener);

  @NonNull
  void removeLocationUpdates(LocationListener listener);

}
