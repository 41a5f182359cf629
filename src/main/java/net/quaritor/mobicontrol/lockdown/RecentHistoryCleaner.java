/*
 * Switches the kiosk activity and the RecentClear20 activity between the enabled and the default
 * component state, and builds the intent that opens the kiosk in a fresh task.
 * generateLockdownActivitiesList must run before enabling or disabling; until then the list is
 * empty and those calls change nothing.
 */
package net.quaritor.mobicontrol.lockdown;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.lockdown.kiosk.KioskActivity;
import net.quaritor.mobicontrol.lockdown.prevention.RecentClear20;

/**
 * Turns the lockdown activities (the kiosk screen and the recent-tasks trampoline) on while in
 * lockdown and off afterwards, and gives the intent that opens the kiosk with a cleared history.
 */
public class RecentHistoryCleaner {
    private final Context context;
    private final List<ComponentName> lockdownActivities = new ArrayList<ComponentName>();

    @Inject
    public RecentHistoryCleaner(final Context context) {
        this.context = context;
    }

    public static Intent getCleaningIntent(final Context context) {
        final Intent intent = new Intent(context, KioskActivity.class);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TASK removes the activities
        // already in the target task before the kiosk starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    public synchronized void generateLockdownActivitiesList() {
        // Clearing first keeps repeated calls from adding the same components twice.
        lockdownActivities.clear();
        lockdownActivities.add(new ComponentName(context, KioskActivity.class));
        lockdownActivities.add(new ComponentName(context, RecentClear20.class));
    }

    public void enableLockdownActivities() {
        setLockdownActivitiesState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public void disableLockdownActivities() {
        // DEFAULT returns each component to its manifest setting rather than forcing it to
        // disabled.
        setLockdownActivitiesState(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    private synchronized void setLockdownActivitiesState(final int state) {
        final PackageManager packageManager = context.getPackageManager();
        for (ComponentName component : lockdownActivities) {
            // DONT_KILL_APP keeps the component change from killing this app's process.
            packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
        }
    }
}
