package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import java.util.List;

/**
 * Blacklist that polls the foreground activity and pushes blocked ones away.
 */
public interface PollingBlacklistManager {

    void setEnabled(boolean enabled);

    boolean isEnabled();

    List<String> getListOfBlockedPackages();

    /**
     * Starts or stops polling according to the stored settings.
     */
    void applyBlacklistSettings();

    void addBlockedPackage(String componentName);

    void removeBlockedApplication(String componentName);

    void addAllowedActivity(String componentName);

    void removeAllowedActivity(String componentName);

    /**
     * Clears the blocked packages and the enabled flag, then applies.
     */
    void reset();
}
