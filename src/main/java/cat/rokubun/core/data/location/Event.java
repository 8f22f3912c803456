/*
 * Bundles one event for a receiver or client: a timestamp in milliseconds of elapsed real time, a
 * label, a description, the name of the position provider and a Location. The constructor sets the
 * values once and getters read them, but the fields are package-private, so code in the same
 * package can still write them.
 */
package cat.rokubun.core.data.location;

/**
 * Model of a raw/event data to be sent a receiver/client.
 */

public class Event {

    long elapsedRealtimeMillis;
    String label;
    String description;
    String positionProvider;
    Location location;

    public Event(long elapsedRealtimeMillis, String label, String description, String positionProvider, Location location) {
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
        this.label = label;
        this.description = description;
        this.positionProvider = positionProvider;
        this.location = location;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getPositionProvider() {
        return positionProvider;
    }

    public Location getLocation() {
        return location;
    }
}
