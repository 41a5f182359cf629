/*
 * Runs one check of the foreground task. It asks the activity manager for the most recent running
 * task and takes that task's top activity. If the blacklist handler reports that activity blocked,
 * it logs it and starts the home screen in a new task on top of it. Each run stands alone and
 * keeps no state beyond the injected collaborators; the timer that owns it decides how often it
 * runs.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.TimerTask;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * One poll: when the top activity of the front task is blocked, the home screen is brought to
 * front over it.
 */
public class PollActivitiesTimerTask extends TimerTask {

    private final Context context;
    private final ActivityManager activityManager;
    private final BlacklistHandler blacklistHandler;
    private final Logger logger;

    public PollActivitiesTimerTask(final Context context, final ActivityManager activityManager,
                                   final BlacklistHandler blacklistHandler, final Logger logger) {
        this.context = context;
        this.activityManager = activityManager;
        this.blacklistHandler = blacklistHandler;
        this.logger = logger;
    }

    @Override
    public void run() {
        // Asking for at most one task returns only the front one; a null or empty result leaves
        // nothing to check, so the run ends.
        final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        final ComponentName topActivity = tasks.get(0).topActivity;
        if (topActivity != null && blacklistHandler.isBlocked(topActivity)) {
            logger.info("[PollActivitiesTimerTask][run] blocked activity %s", topActivity.flattenToShortString());
            final Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is required because the stored context may not be an activity, and starting
            // an activity from such a context needs it.
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(home);
        }
    }
}
