/*
 * Tests FusedLocationProvider against Robolectric's LocationManager shadow. Fixes injected as GPS
 * locations must reach registered listeners as the library's Location, become the provider's last
 * fix and be shared with GnssManager. The last fix must still update after listeners are removed,
 * and a fix known before the provider existed must be fetched once the main looper runs.
 */
package cat.rokubun.core.data.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cat.rokubun.core.Singletons;
import cat.rokubun.core.data.location.Location;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FusedLocationProviderTest {

    private Application app;
    private LocationManager locationManager;
    private final List<Location> fixes = new ArrayList<>();
    /**
     * Each fix handed to the listener is appended, so the list size counts deliveries.
     */
    private final LocationListener listener = fixes::add;

    @Before
    public void setUp() {
        // Must run before any getService call, or a provider left over from an earlier test would
        // be reused along with its listeners and last fix.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted so the provider may request GPS updates at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The GPS receiver reports a fix; a second passes. */
    private void gpsFix(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(120.5);
        fix.setAccuracy(3.5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // Advancing the main looper by a second runs the posted delivery and moves the sandbox
        // clock, so successive fixes are a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fusedFixesReachListenersAndTheGnssManager() {
        FusedLocationProvider provider = FusedLocationProvider.getService(app);
        provider.requestLocationUpdates(listener);
        GnssManager gnssManager = GnssManager.getService(app);

        gpsFix(41.3874, 2.1686);

        assertEquals(1, fixes.size());
        Location location = fixes.get(0);
        assertEquals(41.3874, location.getLatitude(), 0);
        assertEquals(2.1686, location.getLongitude(), 0);
        assertEquals(120.5, location.getHeight(), 0);
        assertEquals(3.5, location.getAccuracy(), 0);
        // The platform provider name passes through unchanged.
        assertEquals(LocationManager.GPS_PROVIDER, location.getProvider());
        assertSame(location, provider.getLastLocation());
        // assertSame checks that GnssManager holds the very object the listeners got, not an equal
        // copy.
        assertSame(location, gnssManager.getLastLocation());
    }

    @Test
    public void removedListenerGetsNoMoreFixesAndTheLastFixIsKeptWithoutListeners() {
        FusedLocationProvider provider = FusedLocationProvider.getService(app);
        provider.requestLocationUpdates(listener);
        gpsFix(10, 20);
        provider.removeLocationUpdates(listener);
        // This fix arrives with no listener registered, yet it must still become the last
        // location.
        gpsFix(11, 21);

        assertEquals(1, fixes.size());
        assertEquals(11, provider.getLastLocation().getLatitude(), 0);
    }

    @Test
    public void lastKnownFixIsFetchedOnceTheMainLooperRuns() {
        // The fix exists before the provider is created, so only a last-known lookup can find it.
        gpsFix(40.0, -3.7);
        FusedLocationProvider provider = FusedLocationProvider.getService(app);
        // Still null here: the lookup is posted to the main looper rather than done inside
        // getService.
        assertNull(provider.getLastLocation());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(40.0, provider.getLastLocation().getLatitude(), 0);
        assertEquals(-3.7, provider.getLastLocation().getLongitude(), 0);
    }
}
