/*
 * STAND-IN for Google Play services, the host app of the fused location provider, which a
 * Robolectric device does not have. A Robolectric shadow of the real client class of
 * play-services-location 20.0.0, with only the members the library calls. It serves fixes from the
 * platform's LocationManager GPS provider, which Robolectric simulates; it invents no fix.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {

    private LocationManager locationManager;

    @Implementation
    protected void __constructor__(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Requests GPS updates at the request's interval and hands each fix to the callback. */
    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                                Looper looper) {
        // Only GPS fixes at the request's interval; Play services fuses other sources and honours
        // priority too.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                location -> callback.onLocationResult(
                        LocationResult.create(Collections.singletonList(location))), looper);
        return Tasks.forResult(null);
    }

    /** A completed task with the GPS provider's last known fix, or null when it has none. */
    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
