/*
 * Clears the library's static singletons, sensor flags and converter state by reflection, so each
 * test starts as if the library had just been loaded.
 */
package cat.rokubun.core;

import cat.rokubun.core.data.gnss.FusedLocationProvider;
import cat.rokubun.core.data.gnss.GnssManager;
import cat.rokubun.core.data.gnss.computation.GnssMeasurementEventConverter;
import cat.rokubun.core.data.sensors.SensorsCoreManager;
import cat.rokubun.core.data.wifi.WifiRangingManager;
import cat.rokubun.core.logger.writers.UNIQUE_ID;

import java.lang.reflect.Field;

/** Test helper: the library's static state outlives a test inside one Robolectric sandbox. */
public final class Singletons {

    private Singletons() {
    }

    public static void reset() {
        set(GnssManager.class, "gnssManager", null);
        GnssManager.mOffsetClockInNanoSeconds = Double.NaN;
        set(FusedLocationProvider.class, "fusedLocationProvider", null);
        set(WifiRangingManager.class, "wifiRangingManager", null);
        set(UNIQUE_ID.class, "INSTANCE", null);
        UNIQUE_ID.uniqueID = null;
        set(SensorsCoreManager.class, "mFlags", (byte) 0);
        GnssMeasurementEventConverter.resetConverterState();
    }

    /**
     * Writes a static field, private or not, on the given class through Field.set. Field.set
     * unboxes only to a matching primitive type, which is why reset passes mFlags a byte. A
     * missing field or refused access becomes an AssertionError, so the test fails at once.
     */
    public static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null because only static fields are written here.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
