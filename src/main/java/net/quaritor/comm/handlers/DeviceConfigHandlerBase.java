package net.quaritor.comm.handlers;

import com.google.inject.Inject;

import java.util.Map;

import net.quaritor.comm.CommDeviceConfigMsg;
import net.quaritor.comm.CommException;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.util.DeploymentServerList;
import net.quaritor.comm.util.DeploymentServerStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.timesync.TimeSyncStorage;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Applies the device configuration sent by the server: a deployment server list
 * (DeploySvr&lt;i&gt; / PDS&lt;p&gt;_&lt;i&gt;) replaces the stored one, every "Section.Key" entry is stored in
 * the settings, time sync values are kept; then the subclass finishes, the device is announced
 * ready and the service reloads its connection mode and schedule.
 */
public abstract class DeviceConfigHandlerBase extends MessageHandlerBase<CommDeviceConfigMsg> {
    public static final String DEVICE_READY = "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY";

    private final ConnectionSettings connectionSettings;
    private final SettingsStorage settingsStorage;
    private final DeploymentServerStorage deploymentServerStorage;
    private final TimeSyncStorage timeSyncStorage;

    @Inject
    private MessageBus messageBus;

    protected DeviceConfigHandlerBase(OutgoingConnection connection, ConnectionSettings connectionSettings,
                                      SettingsStorage settingsStorage, Logger logger) {
        super(connection, logger);
        this.connectionSettings = connectionSettings;
        this.settingsStorage = settingsStorage;
        this.deploymentServerStorage = new DeploymentServerStorage(settingsStorage);
        this.timeSyncStorage = new TimeSyncStorage(settingsStorage, logger);
    }

    @Override
    public void handle(CommDeviceConfigMsg message) throws CommException {
        if (message.isResponse()) {
            return;
        }
        final KeyValueString settings = message.getSettings();
        getLogger().debug("[DeviceConfigHandlerBase][handle] configuration: %s", settings);

        storeDeploymentServers(settings);
        storeSettings(settings);
        timeSyncStorage.storeFromConfigMessage(settings);
        finaliseDeviceConfig(settings);

        if (!message.isNotify()) {
            sendResponse(message);
        }
        // The enrollment server's configuration only prepares the connection to the deployment
        // server; the device is ready when that server configures it.
        if (!connectionSettings.isEnrollmentMode()) {
            messageBus.sendMessageSilently(DEVICE_READY);
            // the connection mode and schedule just stored take effect now
            messageBus.sendMessageSilently(ServiceCommand.LOAD_CONFIG.asMessage());
        }
    }

    private void storeSettings(KeyValueString settings) {
        for (Map.Entry<String, Object> entry : settings.getHashtable().entrySet()) {
            final String key = entry.getKey();
            final int dot = key.indexOf('.');
            if (dot > 0 && dot < key.length() - 1) {
                settingsStorage.setValue(StorageKey.fromString(key), StorageValue.fromString(String.valueOf(entry.getValue())));
            }
        }
    }

    private void storeDeploymentServers(KeyValueString settings) {
        final DeploymentServerList servers = DeploymentServerStorage.readDeploymentServerListFromKeyString(settings);
        if (!servers.isEmpty()) {
            getLogger().info("[DeviceConfigHandlerBase] deployment servers: %s", servers);
            connectionSettings.clearDeploymentServers();
            deploymentServerStorage.storeServers(DeploymentServerStorage.Section.PRIMARY, servers);
        }
    }

    protected abstract void finaliseDeviceConfig(KeyValueString settings);
}
