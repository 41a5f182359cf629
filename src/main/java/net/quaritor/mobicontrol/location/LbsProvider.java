package net.quaritor.mobicontrol.location;

/**
 * Source of device locations: started for a client, stopped when no longer needed.
 */
public interface LbsProvider {

    void start(LbsProviderClient client);

    void stop();

    boolean isGpsEnabled();
}
