package net.quaritor.comm.communication.settings;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.comm.util.DeploymentServer;
import net.quaritor.comm.util.DeploymentServerList;
import net.quaritor.comm.util.DeploymentServerStorage;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Connection settings storage.
 */
@Singleton
public class ConnectionSettings {

    /**
     * 1000 * 90 = 90,000 ms and 30 * 1000 = 30,000 ms. These are returned only when nothing is
     * stored under the key.
     */
    @VisibleForTesting
    static final int DEFAULT_PULSE_TIMEOUT = 1000 * 90; // 90 seconds
    @VisibleForTesting
    static final int DEFAULT_RETRY_DELAY = 30 * 1000; // 30 seconds
    @VisibleForTesting
    static final String ENROLLMENT_SERVER_ADDRESS = "enrollment.example:443";           // live
    @VisibleForTesting
    static final String ENROLLMENT_SERVER_ADDRESS_DBG = "dev.enrollment.example:5497";  // debug

    //Common
    private static final StorageKey ENROLLED_STATE = StorageKey.forSectionAndKey("Enrolment", "_Enrolled");
    private static final StorageKey DISABLE_AUTO_RECONNECT_KEY = StorageKey.forSectionAndKey("_private","disableReconnect");
    /**
     * SYNC_COMM_SSL_KEY and SSL_KEY both name section Comm, key TLS. isTls and isSecuredConnection
     * therefore read the same stored value, and both default to true.
     */
    private static final StorageKey SYNC_COMM_SSL_KEY = StorageKey.forSectionAndKey("Comm", "TLS");
    @VisibleForTesting
    static final StorageKey PULSE_TIMEOUT = StorageKey.forSectionAndKey("_private","Pulse");
    @VisibleForTesting
    static final StorageKey RETRY_DELAY = new StorageKey("Comm", "RetryDelay");
    @VisibleForTesting
    static final StorageKey SSL_KEY = StorageKey.forSectionAndKey("Comm", "TLS");

    //Enrollment
    @VisibleForTesting
    static final StorageKey FULL_ENROLMENT_IP_ADDRESS = StorageKey.forSectionAndKey("Enrolment", "ServerName");
    private static final String SYNC_COMM_SSL = "TLS";

    private final AgentManager agentManager;
    private final SettingsStorage storage;
    private final DeploymentServerStorage deploymentServerStorage;

    /**
     * Constructing settings storage.
     *
     * @param storage                 - instance of {@link net.quaritor.mobicontrol.settings.SettingsStorage}
     * @param deploymentServerStorage - instance of {@link DeploymentServerStorage}
     * @param agentManager            - instance of {@link net.quaritor.mobicontrol.agent.AgentManager}
     */
    @Inject
    public ConnectionSettings(SettingsStorage storage, DeploymentServerStorage deploymentServerStorage, AgentManager agentManager) {
        Assert.notNull(storage, "storage parameter can't be null.");
        Assert.notNull(agentManager, "agentManager parameter can't be null.");

        this.agentManager = agentManager;
        this.storage = storage;
        this.deploymentServerStorage = deploymentServerStorage;
    }

    /**
     * Determining if the agent has to connect to the enrollment server.
     *
     * @return true if enrollment is pending or no deployment servers are present
     */
    public boolean isEnrollmentMode() {
        // An empty deployment server list forces enrollment mode even after enrollment has
        // completed.
        return agentManager.isEnrollmentPending() || getDeploymentServers().isEmpty();
    }

    /**
     * Return enrollment server.
     *
     * @return enrollment server
     */
    public DeploymentServerList getEnrollmentServers() {
        String defaultServer = getDefaultEnrollmentServer();

        // A stored ServerName overrides the default, and debug builds use the debug default. The
        // returned list always holds exactly one server.
        String enrollmentServer = storage.getValue(FULL_ENROLMENT_IP_ADDRESS).getString(defaultServer);
        DeploymentServerList serverList = DeploymentServerList.empty();
        serverList.addServer(DeploymentServer.newInstance(enrollmentServer, 0, false));
        return serverList;
    }

    /**
     * Returning true if secured connection require.
     *
     * @return secured connection require
     */
    public boolean isSecuredConnection() {
        return storage.getValue(SSL_KEY).getBoolean(true);
    }

    /**
     * Returning list of deployment servers.
     *
     * @return list of deployment servers
     */
    public DeploymentServerList getDeploymentServers() {
        return deploymentServerStorage.getServers();
    }

    /**
     * Determining if specified server is Primary.
     *
     * @param server deployment server
     * @return true if specified server is Primary
     */
    public boolean isPrimaryServer(DeploymentServer server) {
        DeploymentServerList primaryServer = deploymentServerStorage.getServers(DeploymentServerStorage.Section.PRIMARY);
        return primaryServer.contains(server);
    }

    /**
     * Setting next active server for the connection.
     *
     * @param activeServer next active server
     */
    public void switchActiveAndBackupSections(DeploymentServer activeServer) {
        DeploymentServerList activeServers = deploymentServerStorage.getServers(DeploymentServerStorage.Section.PRIMARY);
        // If the active server is not in PRIMARY, the two sections swap: the old BACKUP becomes
        // PRIMARY and the old PRIMARY becomes BACKUP.
        if (!activeServers.contains(activeServer)) {
            synchronized(this){
                DeploymentServerList backup = deploymentServerStorage.getServers(DeploymentServerStorage.Section.BACKUP);
                // Both sections are deleted before the rewrite, so no entries from the previous
                // layout remain. The lock covers only this delete-and-store sequence.
                storage.deleteSection(DeploymentServerStorage.Section.PRIMARY.getName());
                storage.deleteSection(DeploymentServerStorage.Section.BACKUP.getName());

                deploymentServerStorage.storeServers(DeploymentServerStorage.Section.PRIMARY, backup);
                deploymentServerStorage.storeServers(DeploymentServerStorage.Section.BACKUP, activeServers);
            }
        }
        // ConnBak is deleted whenever the active server is not a backup, whether or not the
        // sections were swapped.
        if (activeServer.isBackup() == false) {
            storage.deleteSection("ConnBak");
        }
    }

    /**
     * Getting the standard pulse timeout.
     *
     * @return the pulse timeout in miliseconds
     */
    public int getPulseTimeout() {
        // The value is in milliseconds. setPulseTimeout stores any int as given, with no range
        // check.
        return storage.getValue(PULSE_TIMEOUT).getInteger(DEFAULT_PULSE_TIMEOUT);
    }

    private String getDefaultEnrollmentServer() {
        return agentManager.isDebugVersion() ? ENROLLMENT_SERVER_ADDRESS_DBG : ENROLLMENT_SERVER_ADDRESS;
    }

    /**
     * Getting the standard delay for reconnect.
     *
     * @return the delay in miliseconds
     */
    public int getRetryDelay() {
        return storage.getValue(RETRY_DELAY).getInteger(DEFAULT_RETRY_DELAY);
    }


    /**
     * Setting new pulse timeout (time period).
     *
     * @param timeout a new timeout value
     */
    public void setPulseTimeout(int timeout) {
        storage.setValue(PULSE_TIMEOUT, StorageValue.fromInt(timeout));
    }

    /**
     * Sets enrolled.
     *
     * @param enrolled the enrolled
     */
    public void setEnrolled(boolean enrolled) {
        storage.setValue(ENROLLED_STATE, StorageValue.fromBoolean(enrolled));
    }


    /**
     * Is enrolled boolean.
     *
     * @return true if this is enrolled
     */
    public boolean isEnrolled() {
        // No stored state yet: derive it from whether the agent is configured
        Boolean enrolledState = storage.getValue(ENROLLED_STATE).getBoolean();
        // The derived value is written back on the first read. Later calls return the stored value
        // even if the configured state changes.
        if(enrolledState == null){
            if(agentManager.isConfigured()) {
                setEnrolled(true);
                enrolledState = true;
            } else {
                setEnrolled(false);
                enrolledState = false;
            }
        }
        return enrolledState;
    }


    /**
     * Enable/disable auto reconnect.
     *
     * @param disable if true auto reconnect will be disabled else enabled
     */
    public void setDisableAutoReconnect(boolean disable) {
        storage.setValue(DISABLE_AUTO_RECONNECT_KEY, StorageValue.fromBoolean(disable));
    }

    /**
     * Verifying if auto reconnect is disabled.
     *
     * @return true if auto reconnect is disabled
     */
    public boolean isAutoReconnectDisabled() {
        // Auto reconnect stays enabled until a value is stored.
        return storage.getValue(DISABLE_AUTO_RECONNECT_KEY).getBoolean(false);
    }

    /**
     * Returns if we want to use TLS or not, default is set to TRUE
     */
    public boolean isTls(){
        return storage.getValue(SYNC_COMM_SSL_KEY).getBoolean(true);
    }

    /**
     * Clears all deployment servers.
     */
    public void clearDeploymentServers() {
        deploymentServerStorage.clear();
    }
}
