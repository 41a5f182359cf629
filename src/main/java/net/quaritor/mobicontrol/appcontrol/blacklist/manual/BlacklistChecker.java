package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.ComponentName;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Decides in memory whether a launched component falls under the blacklist. It holds the blocked
 * names and the allowed lockdown activities in copy-on-write sets, so a polling thread can read
 * them while another thread replaces their contents. It starts disabled and reports nothing as
 * blocked until enabled.
 */
class BlacklistChecker implements BlacklistHandler {

    private final Set<String> blockedApplications = new CopyOnWriteArraySet<String>();
    private final Set<String> allowedActivities = new CopyOnWriteArraySet<String>();
    private volatile boolean enabled;

    BlacklistChecker() {
        setEnabled(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEmpty() {
        return blockedApplications.isEmpty();
    }

    @Override
    public boolean isBlocked(final ComponentName mComponent) {
        boolean blocked = false;

        // Allowed entries win over blocked ones. For ComponentName("com.x", "com.x.Main"), a
        // blocked entry of "com.x" or "com.x/.Main" blocks it. An allowed entry of "com.x",
        // "com.x/com.x.Main", "com.x/.Main" or "com.x.Main" exempts it.
        if (isEnabled() && !isAllowedSettingsComponent(mComponent)) {
            String activityName = mComponent.flattenToShortString();

            if (blockedApplications.contains(mComponent.getPackageName())
                    || blockedApplications.contains(activityName)) {
                blocked = true;
            }
        }

        return blocked;
    }

    @Override
    public void setBlacklist(final List<String> packages) {
        blockedApplications.clear();

        for (String packageName : packages) {
            blockedApplications.add(packageName);
        }
    }

    @Override
    public void setAllowedLockdownActivities(List<String> allowedActivities) {
        this.allowedActivities.clear();

        for (String packageName : allowedActivities) {
            this.allowedActivities.add(packageName);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    boolean isAllowedSettingsComponent(ComponentName mComponent) {
        return allowedActivities.contains(mComponent.getPackageName()) ||
                allowedActivities.contains(mComponent.flattenToString()) ||
                allowedActivities.contains(mComponent.flattenToShortString()) ||
                allowedActivities.contains(mComponent.getClassName());
    }
}
