package net.quaritor.mobicontrol.advsettings;

import com.google.inject.Inject;

import net.quaritor.comm.communication.settings.ConnectionSettings;

/**
 * Advanced connection settings read by script commands. The retry delay is the one the
 * connection settings hold ("Comm.RetryDelay").
 */
public class AdvancedSettingsStorage {

    private final ConnectionSettings connectionSettings;

    @Inject
    public AdvancedSettingsStorage(final ConnectionSettings connectionSettings) {
        this.connectionSettings = connectionSettings;
    }

    /**
     * @return the delay in milliseconds
     */
    public long getRetryDelay() {
        return connectionSettings.getRetryDelay();
    }
}
