/*
 * Device-configuration handler for the installer that adds nothing of its own. It passes its
 * dependencies to DeviceConfigHandlerBase and leaves the finalisation hook empty, so any settings
 * work is done by the base class alone.
 */
package net.quaritor.comm.handlers;

import com.google.inject.Inject;

import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.KeyValueString;

public class InstallerDeviceConfigHandler extends DeviceConfigHandlerBase {

    @Inject
    public InstallerDeviceConfigHandler(OutgoingConnection connection, ConnectionSettings connectionSettings,
                                        SettingsStorage settingsStorage, Logger logger) {
        super(connection, connectionSettings, settingsStorage, logger);
    }

    /**
     * Empty hook: the settings passed in are ignored, and no further step follows whatever the
     * base class does before calling it.
     */
    @Override
    protected void finaliseDeviceConfig(KeyValueString settings) {
        // nothing
    }
}
