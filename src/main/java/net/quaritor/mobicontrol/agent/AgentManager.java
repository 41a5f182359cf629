/*
 * Contract for reading and changing the agent's configuration state. It defines no behaviour, so
 * storage, defaults and thread rules belong to each implementation.
 */
package net.quaritor.mobicontrol.agent;

/**
 * The agent's configuration state: enrollment, setup file, user credentials and debug mode.
 */
public interface AgentManager {

    void resetConfiguration();

    boolean isEnrollmentPending();

    boolean isTrialMode();

    boolean isFirstTimeEnrollment();

    void clearFirstTimeEnrollment();

    int getConnectionTimeoutAD(int defaultTimeoutAD);

    boolean isConfigured();

    void loadConfigurationFromExternalStorage();

    void attemptDatabaseRestore();

    String getUserName();

    void setUserName(String userName);

    /**
     * Takes no argument, so the time recorded comes from the implementation.
     */
    void setLogonTime();

    long getLogonTime();

    boolean isDebugVersion();

    String getUserPassword();

    void setUserPassword(String password);

    void setDebugVersion(boolean enabled);

    void setConfigReceived(boolean hasConfigReceived);

    boolean isConfigReceived();

    void importRootCertFromDatabase();
}
