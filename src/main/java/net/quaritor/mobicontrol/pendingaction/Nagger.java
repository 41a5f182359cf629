/*
 * Drives a repeating reminder that keeps prompting the user while pending actions exist. Each
 * alarm broadcast reaches onReceive, which either asks the pending-action manager to show its UI
 * or, when nothing is pending, resets the interval to fifteen minutes. It then books the next
 * one-shot alarm and saves the interval for the following run. The interval shrinks by one minute
 * per run from fifteen minutes down to a three-minute floor, so prompts come more often.
 * scheduleSpeedCheck injects a ten-second alarm, after which the cycle restarts at fifteen
 * minutes.
 */
package net.quaritor.mobicontrol.pendingaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;

public class Nagger extends BroadcastReceiver {

    private static final String NAGGER_ACTION = "net.quaritor.mobicontrol.policy.messagebus.NAGGER";

    private static final String POLICY_CHECK = "policy";

    /**
     * Milliseconds per minute; every interval in this class is in milliseconds.
     */
    private static final int ONE_MINUTE = 60 * 1000;

    @VisibleForTesting
    static final int MINIMUM_INTERVAL = 3 * ONE_MINUTE;

    @VisibleForTesting
    static final int INITIAL_INTERVAL = 15 * ONE_MINUTE;

    private static final int SPEED_INTERVAL = 10 * 1000;

    @VisibleForTesting
    static final String NAGGING_INTERVAL = "nagging_interval";

    @VisibleForTesting
    static final int DECREASE_INTERVAL = ONE_MINUTE;

    private final AlarmManager alarmManager;
    private final PendingActionManager pendingActionManager;
    private final Logger logger;
    private final SettingsStorage settingsStorage;
    /**
     * Built once and reused for every alarm, so each scheduled PendingIntent targets the same
     * action.
     */
    private final Intent schedulingIntent;
    /**
     * Current delay in milliseconds; 0 means not yet loaded, which makes scheduleNextCheck read
     * the stored value.
     */
    private int annoyInterval;
    /**
     * The last scheduled alarm, kept so cancel can withdraw it; null before any scheduling and
     * after cancel.
     */
    private PendingIntent pendingIntent;

    @Inject
    public Nagger(AlarmManager alarmManager, PendingActionManager pendingActionManager,
                  Logger logger, SettingsStorage settingsStorage) {
        Assert.notNull(pendingActionManager, "pendingActionManager parameter can't be null.");
        Assert.notNull(alarmManager, "alarmManager parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");
        Assert.notNull(settingsStorage, "settingsStorage parameter can't be null.");

        this.alarmManager = alarmManager;
        this.pendingActionManager = pendingActionManager;
        this.logger = logger;
        this.settingsStorage = settingsStorage;
        schedulingIntent = new Intent(NAGGER_ACTION);
    }

    // Loads the persisted nag interval, falling back to the initial interval.
    private int getAnnoyInterval() {
        // Reads the value stored under the policy/nagging_interval key, with INITIAL_INTERVAL
        // passed as the default, and sets the field as well as returning it.
        annoyInterval = settingsStorage.getValue(new StorageKey(POLICY_CHECK, NAGGING_INTERVAL)).getInteger(INITIAL_INTERVAL);
        logger.debug("loaded interval: " + annoyInterval);
        return annoyInterval;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Runs before scheduling because an empty pending list resets the interval, and the alarm
        // set next must use that reset value.
        requestUserAction();

        logger.debug("Scheduling next run for " + getClass().getName());
        scheduleNextCheck(context);

        logger.debug("Saving interval: " + annoyInterval);
        // Saved after decreaseInterval has run inside scheduleNextCheck, so the next load starts
        // from the already shortened delay; for example, a run that scheduled at 14 minutes saves
        // 13.
        settingsStorage.setValue(new StorageKey(POLICY_CHECK, NAGGING_INTERVAL), StorageValue.fromInt(annoyInterval));
    }

    private void requestUserAction() {
        if (pendingActionManager.getPendingActions().isEmpty()) {
            logger.debug("No actions pending.");
            annoyInterval = INITIAL_INTERVAL;
        } else {
            pendingActionManager.showActivityIfUiRequired();
        }
    }

    @VisibleForTesting
    private void decreaseInterval() {
        // Example: 4 minutes becomes 3; 3 minutes becomes 2 and is clamped back to 3, so the delay
        // holds at the floor; the 10-second speed interval is not above one minute and jumps to 15
        // minutes.
        if (annoyInterval > DECREASE_INTERVAL) {
            annoyInterval -= DECREASE_INTERVAL;
            if (annoyInterval < MINIMUM_INTERVAL) {
                annoyInterval = MINIMUM_INTERVAL;
            }
        } else {
            annoyInterval = INITIAL_INTERVAL;
        }
    }

    public void scheduleNextCheck(Context context) {
        if (annoyInterval == 0) {
            annoyInterval = getAnnoyInterval();
        }
        logger.debug("Setting up a new reminding event in %d minutes", annoyInterval / ONE_MINUTE);
        // FLAG_CANCEL_CURRENT drops any existing PendingIntent for the same intent before making a
        // new one, so rescheduling replaces the earlier alarm instead of adding another;
        // FLAG_ONE_SHOT lets it fire only once.
        pendingIntent = PendingIntent.getBroadcast(context, 0, schedulingIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        // ELAPSED_REALTIME counts from boot, so wall-clock changes don't move the alarm, and it
        // does not wake a sleeping device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + annoyInterval, pendingIntent);

        // The delay just used is shortened afterwards, so the next call schedules one minute
        // sooner.
        decreaseInterval();
    }

    public void scheduleSpeedCheck(Context context) {
        // Overrides any loaded interval; after this alarm is set, decreaseInterval resets it to
        // fifteen minutes because ten seconds is below one minute.
        annoyInterval = SPEED_INTERVAL;
        scheduleNextCheck(context);
        logger.debug("[Nagger] issued speed check for any pending messagebus");
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NAGGER_ACTION);
        intentFilter.addCategory("net.quaritor.mobicontrol");

        return intentFilter;
    }

    /**
     * Cancels only the alarm scheduled through this instance; if none is recorded, it just logs.
     */
    public void cancel() {
        if (null != pendingIntent) {
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }

        logger.debug("[Nagger] alarm cancelled");
    }
}
