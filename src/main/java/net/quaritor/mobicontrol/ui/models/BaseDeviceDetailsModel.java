/*
 * Supplies device details to the UI: hardware and OS facts from Build, network and memory data
 * from injected helpers, enrollment and admin state, and version strings for the agent and its
 * active APIs. Most getters delegate to one collaborator. switchEnrollmentStatus holds the one
 * multi-step sequence: when leaving enrollment, it messages the service, rolls back features, and
 * clears stored configuration and content. No state is kept besides the injected collaborators.
 */
package net.quaritor.mobicontrol.ui.models;

import android.os.Build;

import com.google.inject.Inject;

import net.quaritor.comm.Constants;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.contentmanagement.ContentLibraryStorage;
import net.quaritor.mobicontrol.hardware.MemoryInfo;
import net.quaritor.mobicontrol.hardware.NetworkInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.script.command.DisableUnenrollCommand;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * Base common implementation of the {@link DeviceConfigurationModel} interface.
 */
public class BaseDeviceDetailsModel implements DeviceConfigurationModel {

    private final SettingsStorage storage;
    private final NetworkInfo networkInfo;
    private final Logger logger;
    private final MemoryInfo memoryInfo;
    private final ConnectionSettings connectionSettings;
    private final DeviceAdministrationManager deviceAdministrationManager;
    private final AgentManager agentManager;
    private final MessageBus messageBus;
    private final ContentLibraryStorage contentLibraryStorage;
    private final AgentConfigurationManager agentSupportedApiManager;
    private final AdminModeDirector adminModeDirector;


    @Inject
    public BaseDeviceDetailsModel(final SettingsStorage storage,
                                  final NetworkInfo networkInfo,
                                  final MemoryInfo memoryInfo,
                                  final ConnectionSettings connectionSettings,
                                  final DeviceAdministrationManager deviceAdministrationManager,
                                  final AgentManager agentManager,
                                  final MessageBus messageBus,
                                  final Logger logger,
                                  final ContentLibraryStorage contentLibraryStorage,
                                  final AgentConfigurationManager agentSupportedApiManager,
                                  final AdminModeDirector adminModeDirector) {
        this.storage = storage;
        this.networkInfo = networkInfo;
        this.logger = logger;
        this.memoryInfo = memoryInfo;
        this.connectionSettings = connectionSettings;
        this.deviceAdministrationManager = deviceAdministrationManager;
        this.agentManager = agentManager;
        this.messageBus = messageBus;
        this.contentLibraryStorage = contentLibraryStorage;
        this.agentSupportedApiManager = agentSupportedApiManager;
        this.adminModeDirector = adminModeDirector;
    }

    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIpAddress() {
        // Index 0 picks the first address the network helper reports.
        return networkInfo.getIpAddress(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeviceName() {
        // Returns null when no device name is stored.
        return storage.getValue(Constants.FULL_DEVICE_NAME).getString(null);
    }

    @Override
    public long getInternalStorageTotal() {
        return memoryInfo.getInternalStorageTotal();
    }

    @Override
    public long getInternalStorageFree() {
        return memoryInfo.getInternalStorageFree();
    }

    @Override
    public boolean isEnrolled() {
        return connectionSettings.isEnrolled();
    }

    @Override
    public boolean isUnenrollBlocked() {
        // Blocked only when an admin mode is configured, the device is not currently in admin
        // mode, and the stored block flag is set, which counts as false when absent. Being in
        // admin mode therefore lifts the block without clearing the flag.
        return adminModeDirector.isAdminModeConfigured() && !adminModeDirector.isAdminMode() && storage.getValue(DisableUnenrollCommand.IS_UNENROLL_BLOCKED).getBoolean(false);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdminActive() {
        return deviceAdministrationManager.isAdminActive();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void switchEnrollmentStatus(final boolean isEnrolled) {
        logger.debug("[DeviceDetailsMode] Switching to the %s mode..", (isEnrolled) ? "Enrolled" : "Not Enrolled");
        // Only the false case does any work; passing true only logs.
        if (!isEnrolled) {
            try {
                // The steps run in this order: send device info, disconnect silently, roll back
                // features, reset the agent configuration, then clear the content library table.
                // Only the rollback uses sendMessage rather than sendMessageSilently.
                logger.debug("[DeviceDetailsModel] Disabling the Device Admin..");

                //Send device info message
                messageBus.sendMessageSilently(ServiceCommand.SEND_DEVICEINFO.asMessage());

                //Disconnect from Server quietly
                messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());

                //Stop MobiControl Features
                logger.debug("[DeviceDetailsModel] Sending rollback message..");
                messageBus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "rollback"));

                //reset the configurations
                logger.debug("[DeviceDetailsModel] Resetting the configuration..");
                agentManager.resetConfiguration();

                contentLibraryStorage.cleanTable();

            } catch (Exception e) {
                // Any failure skips the remaining steps and is logged but not rethrown, so the
                // caller sees a normal return.
                logger.error("[DeviceDetailsModel] Failed to switch the Enrollment mode", e);
            }

        }
        logger.debug("[DeviceDetailsMode] Completed switching to the %s mode..", (isEnrolled) ? "Enrolled" : "Not Enrolled");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMdmVersion() {
        ApiConfiguration apiConfiguration = agentSupportedApiManager.getActive();

        // No active configuration yields an empty string rather than null.
        return apiConfiguration == null ? "" : apiConfiguration.toDisplayString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRcVersion() {
        RcApi rc = agentSupportedApiManager.getActiveRemoteControl();

        // No active remote control yields an empty string rather than null.
        return rc == null ? "" : rc.toRcDisplayString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAgentVersion() {
        boolean debugMode = agentManager.isDebugVersion();
        // The suffix is empty in non-debug builds, which leaves a trailing space after the number.
        String debugSuffix = (debugMode) ? "debug" : "";

        // Fixed numbers are formatted as major, two-digit minor and build: 10, 0 and 9452 give
        // "10.00.9452 " plus the suffix, e.g. "10.00.9452 debug".
        final String version = String.format("%d.%02d.%s %s", Integer.valueOf(10), Integer.valueOf(0), Integer.valueOf(9452), debugSuffix);

        return version;
    }
}
