/*
 * Immutable latitude/longitude pair with the accuracy of its fix, built directly or converted from
 * an Android Location through fromNative.
 */
package net.quaritor.mobicontrol.geofence;

import android.location.Location;

/**
 * A point in degrees, with the accuracy (metres) of the fix it came from.
 */
public class Geolocation {

    private final double latitude;
    private final double longitude;
    private final float accuracy;

    public Geolocation(final double latitude, final double longitude) {
        // With no known accuracy, the accuracy is set to 0.
        this(latitude, longitude, 0);
    }

    public Geolocation(final double latitude, final double longitude, final float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public static Geolocation fromNative(final Location location) {
        // A null Location yields null rather than throwing, so callers must check the result.
        return location == null ? null : new Geolocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public String toString() {
        // Accuracy is left out, giving only "lat,lng", e.g. "51.5,-0.12".
        return latitude + "," + longitude;
    }
}
