/*
 * Immutable pairing of an Android Location with whether its provider was enabled, created only
 * through the create factory.
 */
package net.quaritor.mobicontrol.location;

import android.location.Location;

/**
 * A location received from a provider, with whether that provider was enabled.
 */
public final class LocationEvent {

    private final Location location;
    private final boolean providerEnabled;

    private LocationEvent(final Location location, final boolean providerEnabled) {
        this.location = location;
        this.providerEnabled = providerEnabled;
    }

    public static LocationEvent create(final Location location, final boolean providerEnabled) {
        // The Location is stored as passed, not copied, and is not checked for null.
        return new LocationEvent(location, providerEnabled);
    }

    public Location getLocation() {
        return location;
    }

    public boolean isProviderEnabled() {
        return providerEnabled;
    }

    @Override
    public String toString() {
        return "LocationEvent{" + location + ", providerEnabled=" + providerEnabled + "}";
    }
}
