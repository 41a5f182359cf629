/*
 * Android location listener that wraps each fix in a LocationEvent tagged with whether its
 * provider is currently enabled, then hands the event to an LbsProviderClient. The enabled flag
 * starts from the constructor or setClient, then follows the onProviderEnabled and
 * onProviderDisabled callbacks.
 */
package net.quaritor.mobicontrol.location;

import android.location.Location;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;

public class LocationBasedListener extends BaseLocationListener {
    private boolean isProviderEnabled;
    private LbsProviderClient client;
    private final Logger logger;

    public LocationBasedListener(boolean isProviderEnabled, LbsProviderClient client, Logger logger) {
        this.isProviderEnabled = isProviderEnabled;
        this.client = client;
        this.logger = logger;
    }

    public void setClient(LbsProviderClient client, boolean isProviderEnabled) {
        this.client = client;
        this.isProviderEnabled = isProviderEnabled;
    }

    @Override
    public void onProviderEnabled(String provider) {
        isProviderEnabled = true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        isProviderEnabled = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A client must have been supplied, through the constructor or setClient, before the first
        // fix arrives.
        Assert.state(client != null, "client can't be null.");
        LocationEvent lastReceivedLocation = LocationEvent.create(location, isProviderEnabled);
        logger.debug("[LocationBasedListener][onLocationChanged] receive data for [%s]. Data [%s]", location.getProvider(), location.toString());
        client.onLocationChanged(lastReceivedLocation);
    }
}
