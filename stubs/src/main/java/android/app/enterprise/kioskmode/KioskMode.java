// Stand-in for the Samsung enterprise SDK (a device part): keeps the state it is given.
package android.app.enterprise.kioskmode;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Kiosk mode of the device: whether the task manager may be used, and wiping the recent tasks.
 */
public class KioskMode {
    private final Context context;
    private boolean taskManagerAllowed = true;

    private KioskMode(final Context context) {
        this.context = context;
    }

    public static KioskMode getInstance(final Context context) {
        return new KioskMode(context);
    }

    public boolean allowTaskManager(final boolean allow) {
        taskManagerAllowed = allow;
        return true;
    }

    /**
     * Removes the recent tasks this app can reach.
     */
    public boolean wipeRecentTasks() {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.AppTask task : activityManager.getAppTasks()) {
            task.finishAndRemoveTask();
        }
        return true;
    }
}
