/*
 * Holds a position (latitude and longitude in degrees, height in meters) and its horizontal
 * accuracy. Depending on the constructor used, it may also hold GNSS time, north/east/up velocity,
 * speed, an elapsed-realtime stamp and a provider name. Fields a constructor does not take stay at
 * 0 or null, so a Location from the four-argument constructor reports zero speed and velocity.
 * isValid screens a location with NaN checks and a height ceiling, and toString prints one
 * space-separated line in a fixed order.
 */
package cat.rokubun.core.data.location;

import java.util.Locale;

/**
 * A location object to pass on heart of the core.
 */

public class Location {

    /**
     * Height limit in meters; isValid rejects any height of this value or more.
     */
    private static final int MAX_VALID_HEIGHT = 10000;
    /**
     * Geographical latitude in deg.
     */
    private double latitude;
    /**
     * Geographical longitude in deg.
     */
    private double longitude;
    /**
     * Height over the ellipsoid in m.
     */
    private double height;
    /**
     * Horizontal accuracy in m.
     */
    private double accuracy;
    /**
     * Seconds since J2000.
     */
    private long seconds;
    /**
     * Set only by the first constructor or setFractionsOfSeconds; nothing here combines it with
     * seconds.
     */
    private double fractionsOfSeconds;
    /**
     * North velocity in m/s.
     */
    private double nVelocity;
    /**
     * East velocity in m/s.
     */
    private double eVelocity;
    /**
     * Up velocity in m/s.
     */
    private double uVelocity;
    /**
     * Time in nanos of this location's most recent update.
     */
    private long elapsedRealtimeNanos;
    /**
     * Provider of this location information. A PVT solution normally.
     */
    private String provider;
    /**
     * Speed in m/s.
     */
    private float speed;

    /**
     * Takes longitude before latitude, the opposite of the other constructors, so swapped
     * arguments silently swap the coordinates. elapsedRealtimeNanos and provider stay 0 and null.
     */
    public Location(double longitude, double latitude, double height, double accuracy,
                    long seconds, double fractionsOfSeconds, double nVelocity, double eVelocity,
                    double uVelocity) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.height = height;
        this.accuracy = accuracy;
        this.seconds = seconds;
        this.fractionsOfSeconds = fractionsOfSeconds;
        this.nVelocity = nVelocity;
        this.eVelocity = eVelocity;
        // Stored with the sign flipped: passing 2.0 makes getuVelocity return -2.0.
        this.uVelocity = -uVelocity;
        // Speed is the horizontal magnitude only: north 3 m/s and east 4 m/s give 5 m/s, whatever
        // the up velocity.
        setSpeed((float) Math.sqrt(  Math.pow(nVelocity,2) +
                Math.pow(eVelocity,2)));
    }

    public Location(double latitude, double longitude, double height, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
        this.accuracy = accuracy;
    }

    /**
     * Speed is taken as given rather than derived, and velocities and GNSS time stay 0.
     */
    public Location(long elapsedRealtimeNanos, String provider, double latitude, double longitude,
                    double height, float accuracy, float speed) {
        this.elapsedRealtimeNanos = elapsedRealtimeNanos;
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
        this.accuracy = accuracy;
        this.speed = speed;
    }

    public double getnVelocity() {
        return nVelocity;
    }

    public double geteVelocity() { return eVelocity; }

    public double getuVelocity() {
        return uVelocity;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }

    public double getFractionsOfSeconds() {
        return fractionsOfSeconds;
    }

    public long getElapsedRealtimeNanos() {
        return elapsedRealtimeNanos;
    }

    public void setElapsedRealtimeNanos(long elapsedRealtimeNanos) {
        this.elapsedRealtimeNanos = elapsedRealtimeNanos;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setFractionsOfSeconds(double fractionsOfSeconds) {
        this.fractionsOfSeconds = fractionsOfSeconds;
    }

    /**
     * Valid when none of longitude, latitude, height and accuracy is NaN and height is below 10000
     * m: height 9999.5 passes and 10000.0 fails. Velocities, time and speed are not checked.
     */
    public boolean isValid() {
        return !Double.isNaN(longitude) && !Double.isNaN(latitude) && !Double.isNaN(height)
                && height < MAX_VALID_HEIGHT && !Double.isNaN(accuracy);
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the decimal point a dot on every device. Velocities print east,
        // north, up, not in the north, east, up order the first constructor takes.
        return String.format(Locale.ENGLISH, "%5.3f %5.3f %5.3f %5.3f %5.3f %5.3f %5.3f",
                longitude, latitude, height, accuracy, eVelocity, nVelocity, uVelocity);
    }
}
