/*
 * On the post-startup message, creates a PolicyCheckBroadcastReceiver for each injected
 * PolicyChecker and subscribes it to lockdown messages. It then registers the receiver with the
 * Context for the checker's action and category, guarded by a permission, and schedules its first
 * alarm. After that, each receiver reschedules itself on every alarm.
 */
package net.quaritor.mobicontrol.policy;

import android.app.AlarmManager;
import android.content.Context;
import android.content.IntentFilter;

import com.google.inject.Inject;

import java.util.Set;

import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.settings.SettingsStorage;

import org.jetbrains.annotations.NotNull;

/**
 * A central location to register our {@link PolicyCheckBroadcastReceiver}
 * instances.
 * 
 */
@SubscribeTo(destinations = { "net.quaritor.mobicontrol.lifecycle.post_startup" })
public class PolicyCheckReceiversLifecycleListener implements MessageListener
{
    private final Logger logger;
    private final AlarmManager alarmManager;
    private final EventJournal eventJournal;

    private final Context context;
    private final MessageBus messageBus;
    private final DeviceAdministrationManager deviceAdministrationManager;
    // One receiver is created for each checker in this set.
    private final Set<PolicyChecker> policyCheckers;
    private final SettingsStorage settingsStorage;

    @Inject
    public PolicyCheckReceiversLifecycleListener(@NotNull final AlarmManager alarmManager,
            @NotNull final Context context, @NotNull final Logger logger,
            @NotNull final EventJournal eventJournal, @NotNull final MessageBus messageBus,
            @NotNull final DeviceAdministrationManager deviceAdministrationManager,
            @NotNull @PolicyCheckers final Set<PolicyChecker> policyCheckers,
            @NotNull final SettingsStorage settingsStorage)
    {
        this.alarmManager = alarmManager;
        this.context = context;
        this.logger = logger;
        this.eventJournal = eventJournal;
        this.messageBus = messageBus;
        this.deviceAdministrationManager = deviceAdministrationManager;
        this.policyCheckers = policyCheckers;
        this.settingsStorage = settingsStorage;
    }

    // Each message received creates and registers a new receiver per checker.
    @Override
    public void receive(final Message message)
    {
        logger.debug(
                "[PolicyCheckReceiversLifecycleListener][receive] Message received, destination: "
                        + message.getDestination());

        for (final PolicyChecker policyChecker : this.policyCheckers)
        {
            final PolicyCheckBroadcastReceiver receiver = createReceiver(policyChecker);

            logger.debug("[PolicyCheckReceiversLifecycleListener][receive] Created receiver");

            // Only broadcasters holding this permission can deliver to the receiver. The null
            // handler runs onReceive on the main thread. Registering before the first alarm is
            // scheduled means a receiver exists when it fires.
            context.registerReceiver(receiver, getIntentFilter(policyChecker),
                    "net.quaritor.mobicontrol.permission.RECEIVE_ALARMS", null);

            // Schedule the initial run for each receiver.
            receiver.scheduleNextCheck(context);

            logger.debug(
                    "[PolicyCheckReceiversLifecycleListener][receive] Registered and scheduled receiver for action: %s",
                    policyChecker.getAction());
        }

        logger.debug("[PolicyCheckReceiversLifecycleListener][receive] Registered nagger.");
    }

    // Matches the intent the receiver schedules: the checker's action plus the same category.
    @VisibleForTesting
    static IntentFilter getIntentFilter(final PolicyChecker policyChecker)
    {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(policyChecker.getAction());
        intentFilter.addCategory("net.quaritor.mobicontrol");

        return intentFilter;
    }

    @VisibleForTesting
    private PolicyCheckBroadcastReceiver createReceiver(final PolicyChecker policyChecker)
    {
        // The constructor loads the saved interval, so the first alarm uses that value rather than
        // always fifteen minutes.
        final PolicyCheckBroadcastReceiver policyCheckBroadcastReceiver = new PolicyCheckBroadcastReceiver(this.alarmManager,
                                                                            policyChecker, this.deviceAdministrationManager, this.logger,
                                                                            this.eventJournal, this.settingsStorage);
        // Lockdown start and stop messages reach the receiver through this subscription.
        this.messageBus.registerListener("net.quaritor.mobicontrol.lockdown", policyCheckBroadcastReceiver);

        return policyCheckBroadcastReceiver;
    }

}
