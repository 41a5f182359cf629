/*
 * Declares the blocking decision for a foreground component, with an on/off switch, an emptiness
 * check and setters that replace the blocked packages and the allowed lockdown activities.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.ComponentName;

import java.util.List;

/**
 * Decides whether a foreground component is blocked.
 */
public interface BlacklistHandler {

    void setEnabled(boolean enabled);

    boolean isEnabled();

    boolean isEmpty();

    boolean isBlocked(ComponentName component);

    void setBlacklist(List<String> packages);

    void setAllowedLockdownActivities(List<String> allowedActivities);
}
