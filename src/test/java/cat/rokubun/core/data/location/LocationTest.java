/*
 * Plain JUnit tests of the Location value class in the same package: validity limits, argument
 * order of the velocity constructor, derived speed and the text form.
 */
package cat.rokubun.core.data.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocationTest {

    @Test
    public void validOnlyWithoutNaNAndBelowTheHeightLimit() {
        assertTrue(new Location(41.0, 2.0, 9999.9, 5.0).isValid());
        // A height of exactly 10 000 is already invalid, so only heights below it are accepted.
        assertFalse(new Location(41.0, 2.0, 10000.0, 5.0).isValid());
        assertFalse(new Location(Double.NaN, 2.0, 10.0, 5.0).isValid());
        assertFalse(new Location(41.0, 2.0, 10.0, Double.NaN).isValid());
    }

    @Test
    public void velocityConstructorTakesLongitudeFirstAndGivesHorizontalSpeed() {
        Location location = new Location(2.0, 41.0, 100.0, 3.0, 10L, 0.5, 3.0, 4.0, 1.5);
        assertEquals(2.0, location.getLongitude(), 0);
        assertEquals(41.0, location.getLatitude(), 0);
        // A speed of 5 is the horizontal norm of the 3 and 4 arguments: √(9 + 16).
        assertEquals(5.0f, location.getSpeed(), 0);
        // The u velocity comes out as the negated ninth argument.
        assertEquals(-1.5, location.getuVelocity(), 0);
        // toString writes each value with three decimals, separated by spaces, longitude first.
        assertEquals("2.000 41.000 100.000 3.000 4.000 3.000 -1.500", location.toString());
    }
}
