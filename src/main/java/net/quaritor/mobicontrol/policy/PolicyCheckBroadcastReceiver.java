/*
 * Runs an alarm-driven reminder loop for one PolicyChecker. On each alarm, if device admin is
 * active, the policy is not accepted and no lockdown is in force, it logs a warning event and asks
 * the checker to add a pending user action, unless one is already pending. Otherwise the interval
 * is reset to its initial value. Every alarm schedules the next one, shortening the interval, and
 * saves the interval under the "policy" section keyed by the checker's action. The lockdown flag
 * comes from message-bus messages.
 */
package net.quaritor.mobicontrol.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

import org.jetbrains.annotations.NotNull;

/**
 * Receives alarms to check the policy and schedules the next check. This
 * uses an annoy-interval which decreases with every iteration until it
 * hits one minute.
 * 
 */
public class PolicyCheckBroadcastReceiver extends BroadcastReceiver implements MessageListener
{
    /**
     * Fifteen minutes; the interval returns to this value whenever no reminder is needed.
     */
    @VisibleForTesting
    static final int INITIAL_INTERVAL = 1000 * 60 * 15;
    /**
     * Each scheduled check shortens the next interval by one minute.
     */
    @VisibleForTesting
    static final int DECREASE_INTERVAL = 1000 * 60;

    private static final int ONE_MINUTE = 1000 * 60;

    private final Logger logger;
    private final AlarmManager alarmManager;
    private final PolicyChecker policyChecker;
    private final DeviceAdministrationManager deviceAdministrationManager;
    private final EventJournal eventJournal;
    private final Intent schedulingIntent;
    private final SettingsStorage settingsStorage;

    /**
     * Set by receive from lockdown messages; while true, onReceive resets the interval instead of
     * asking for user action.
     */
    private boolean lockdownActive;
    private int annoyInterval = INITIAL_INTERVAL;

    private static final String POLICY_CHECK = "policy";

    public PolicyCheckBroadcastReceiver(@NotNull final AlarmManager alarmManager,
            @NotNull final PolicyChecker policyChecker,
            @NotNull final DeviceAdministrationManager deviceAdministrationManager,
            @NotNull final Logger logger, @NotNull final EventJournal eventJournal,
            @NotNull final SettingsStorage settingsStorage)
    {
        this.alarmManager = alarmManager;
        this.policyChecker = policyChecker;
        this.deviceAdministrationManager = deviceAdministrationManager;
        this.logger = logger;
        this.eventJournal = eventJournal;
        this.schedulingIntent = getIntent(policyChecker);
        this.settingsStorage = settingsStorage;
        this.lockdownActive = false;

        // load current interval from settings
        StorageValue storageValue = settingsStorage.getValue(StorageKey.forSectionAndKey(POLICY_CHECK, policyChecker.getAction()));
        this.annoyInterval = storageValue.getInteger(INITIAL_INTERVAL);
        logger.debug("loaded interval: " + annoyInterval + " for action: " + policyChecker.getAction());
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Inactive admin, an accepted policy and an active lockdown each reset the interval to
        // fifteen minutes.
        if (!this.deviceAdministrationManager.isAdminActive())
        {
            logger.debug("Device Admin is not active, skipping policy check.");
            this.annoyInterval = INITIAL_INTERVAL;
        }
        else if (this.policyChecker.isPolicyAccepted())
        {
            logger.debug("Policy was accepted.");
            this.annoyInterval = INITIAL_INTERVAL;
        }
        else if (this.lockdownActive)
        {
            logger.debug("Lockdown active, will not nag user");
            this.annoyInterval = INITIAL_INTERVAL;
        }
        else
        {
            checkAndRequestUserAction(context);

        }
        logger.debug("sheduling next run");

        // Scheduling uses the current interval and then shortens it, so the value saved next is
        // the one for the following alarm. Example: after a reset, the alarm is set fifteen
        // minutes out and 14 minutes is saved.
        scheduleNextCheck(context);
        logger.debug("Saving interval: " + annoyInterval + " for action " + policyChecker.getAction());
        settingsStorage.setValue(new StorageKey(POLICY_CHECK, policyChecker.getAction()), StorageValue.fromInt(annoyInterval));

    }

    @Override
    public void receive(final Message message) throws MessageListenerException
    {
        if (message.isSameDestination("net.quaritor.mobicontrol.lockdown"))
        {
            // An action of "start" turns lockdown on; any other action on this destination turns
            // it off.
            this.lockdownActive = message.isSameAction("start");
        }
    }

    @VisibleForTesting
    int getAnnoyInterval()
    {
        return annoyInterval;
    }

    /**
     * Example: 15 minutes becomes 14, then 13, down to 1 minute. A loaded value of 90 seconds
     * drops to 30 seconds and is raised to one minute. At or below one minute it does not change.
     */
    @VisibleForTesting
    void decreaseInterval()
    {
        if (annoyInterval > ONE_MINUTE)
        {
            annoyInterval -= DECREASE_INTERVAL;

            if (annoyInterval < ONE_MINUTE)
            {
                annoyInterval = ONE_MINUTE;
            }
        }
    }

    @VisibleForTesting
    void scheduleNextCheck(final Context context)
    {
        logger.debug("Setting up a new check for action %s in %d minutes", policyChecker.getAction(), annoyInterval / ONE_MINUTE);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent that matches this intent, and
        // FLAG_ONE_SHOT lets the new one fire only once.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, schedulingIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        // ELAPSED_REALTIME measures time since boot and does not wake a sleeping device; the alarm
        // is delivered once the device is awake.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + annoyInterval, pendingIntent);
        decreaseInterval();
    }

    /**
     * Checker failures are only logged, so onReceive still reschedules and saves the interval.
     */
    private void checkAndRequestUserAction(final Context context)
    {
        try
        {
            checkAndRequestUserActionInternal(context);
        }
        catch (final PolicyCheckerException e)
        {
            logger.debug("[PolicyCheckBroadcastReceiver][checkAndRequestUserAction] - error - User action request failed", e);
        }
    }

    private void checkAndRequestUserActionInternal(final Context context) throws PolicyCheckerException
    {
        // A pending action blocks a second request and a second warning event.
        if (this.policyChecker.isUserActionPending())
        {
            logger.debug("Policy was not accepted, but already showing the dialog.");
        }
        else
        {
            logger.debug("Policy was not accepted, showing the dialog.");
            this.eventJournal.warningEvent(context.getString(R.string.str_eventlog_sec_policy_failed));
            this.policyChecker.addPendingAction(context);
        }
    }

    /**
     * The action and category match the filter built by PolicyCheckReceiversLifecycleListener, so
     * the alarm reaches this receiver.
     */
    private static Intent getIntent(final PolicyChecker checker)
    {
        Intent intent = new Intent(checker.getAction());
        intent.addCategory("net.quaritor.mobicontrol");
        return intent;
    }

}
