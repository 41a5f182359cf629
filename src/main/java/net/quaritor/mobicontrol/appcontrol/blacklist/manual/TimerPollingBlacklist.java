/*
 * Runs the manual application blacklist. Applying the stored flag, blocked packages and allowed
 * activities copies them into the BlacklistHandler, then starts a timer task that polls against
 * it. The mutators only write storage, so nothing reaches the checker or the timer until
 * applyBlacklistSettings runs again. Lifecycle and feature messages trigger apply or suspend, and
 * both of those are synchronized so that timer replacement does not race.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import java.util.Timer;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.util.Assert;

@SubscribeTo(destinations = {"net.quaritor.mobicontrol.lifecycle.post_startup", "net.quaritor.mobicontrol.feature"})
public class TimerPollingBlacklist implements PollingBlacklistManager, MessageListener {

    // The task runs at a fixed 333 ms period, about three checks per second, starting without
    // delay.
    private static final int POLL_PERIOD_MILLIS = 333;

    private final Context context;
    private final Logger logger;
    private final PollingBlacklistStorage storage;
    private final ActivityManager activityManager;

    private Timer timer;

    private final BlacklistHandler blacklistChecker;

    @Inject
    public TimerPollingBlacklist(final Context context, final PollingBlacklistStorage storage,
                                 final BlacklistHandler blacklist, final Logger logger) {
        Assert.notNull(context, "context parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");
        Assert.notNull(storage, "storage parameter can't be null.");

        this.context = context;
        this.logger = logger;
        this.storage = storage;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.timer = new Timer();

        this.blacklistChecker = blacklist;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        storage.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return storage.isEnabled();
    }

    @Override
    public List<String> getListOfBlockedPackages() {
        return storage.getBlockedPackages();
    }

    @Override
    public synchronized void applyBlacklistSettings() {
        if (storage.isEnabled()) {
            blacklistChecker.setEnabled(true);
            blacklistChecker.setBlacklist(storage.getBlockedPackages());
            blacklistChecker.setAllowedLockdownActivities(storage.getAllowedActivities());
            // With an empty blocklist, no new task is scheduled.
            if (!blacklistChecker.isEmpty()) {
                // A cancelled java.util.Timer cannot accept new tasks, so a fresh Timer is built
                // before scheduling. Cancelling first also stops any task left from an earlier
                // apply, so only one poller runs.
                timer.cancel();
                timer = new Timer();
                PollActivitiesTimerTask task = new PollActivitiesTimerTask(context, activityManager, blacklistChecker, logger);
                timer.schedule(task, 0, POLL_PERIOD_MILLIS);
            }
        } else {
            suspend();
        }
    }

    private synchronized void suspend() {
        // The checker is disabled first, so a poll still in flight sees nothing as blocked. A
        // fresh Timer is then kept ready for the next apply.
        blacklistChecker.setEnabled(false);
        timer.cancel();
        timer = new Timer();
    }

    @Override
    public void addBlockedPackage(final String componentName) {
        storage.addBlacklistedPackage(componentName);
    }

    @Override
    public void removeBlockedApplication(final String componentName) {
        storage.removeBlockedApplication(componentName);
    }

    @Override
    public void addAllowedActivity(String componentName) {
        storage.addAllowedActivity(componentName);
    }

    @Override
    public void removeAllowedActivity(String componentName) {
        storage.removeAllowedActivity(componentName);
    }

    @Override
    public void reset() {
        storage.reset();
        // Once storage is cleared the enabled flag reads false, so this apply falls into suspend
        // and stops polling.
        applyBlacklistSettings();
    }

    @Override
    public void receive(final Message message) {
        String action = message.getAction();
        // Every branch acts only while the stored flag is enabled. Post-startup and apply/activate
        // re-apply the settings, rollback/suspend stop polling but keep the stored settings, and
        // other actions are ignored.
        if (message.isSameDestination("net.quaritor.mobicontrol.lifecycle.post_startup")) {
            if (isEnabled()) {
                applyBlacklistSettings();
            }
        } else if (message.isSameDestination("net.quaritor.mobicontrol.feature")) {
            if ("rollback".equals(action) || "suspend".equals(action)) {
                if (isEnabled()) {
                    suspend();
                }
            } else if ("apply".equals(action) || "activate".equals(action)) {
                if (isEnabled()) {
                    applyBlacklistSettings();
                }
            }
        }
    }
}
