package net.quaritor.mobicontrol.location;

/**
 * Receives the locations of an {@link LbsProvider}.
 */
public interface LbsProviderClient {

    void onLocationChanged(LocationEvent locationEvent);
}
