/*
 * Single callback through which providers push each new fix to a subscriber.
 */
package cat.rokubun.core.data.gnss;

import cat.rokubun.core.data.location.Location;

public interface LocationListener {

  void onLocationChanged(Location location);

}
