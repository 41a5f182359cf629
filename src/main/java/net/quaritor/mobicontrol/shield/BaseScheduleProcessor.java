/*
 * Ties a stored schedule to a feature processor so the subclass's work runs each time the schedule
 * fires. Applying the feature replaces any registered schedule with the one read now from the
 * schedule storage, and wiping removes it. When the schedule fires, the work moves onto the
 * executor. There it proceeds only if the license can be activated, activating it first if needed
 * and then calling the subclass's handleSchedule. Otherwise it posts a warning event-log message
 * on the message bus.
 */
package net.quaritor.mobicontrol.shield;

import android.content.Context;

import java.util.concurrent.Executor;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;
import net.quaritor.mobicontrol.schedule.Schedule;
import net.quaritor.mobicontrol.schedule.ScheduleListener;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.shield.activation.LicenseActivator;

/**
 * Base functionality for processors that are driven from schedule mechanism.
 */
public abstract class BaseScheduleProcessor<T extends BaseScheduleStorage> extends BaseNotifiableFeatureProcessor {
    /**
     * Registry the schedule is added to and removed from by its id.
     */
    private final Scheduler scheduler;
    /**
     * Source of the schedule; it is read again on every apply and wipe, so its current stored
     * interval is used each time.
     */
    private final T scheduleStorage;
    private final LicenseActivator licenseActivator;
    private final MessageBus messageBus;
    private final Context context;
    /**
     * Runs the license check and handleSchedule off the thread that delivers the schedule
     * callback.
     */
    private final Executor executor;
    private final Logger logger;

    /**
     * Constructor.
     *
     * @param scheduler a {@link Scheduler}.
     * @param scheduleStorage a T extends {@link BaseScheduleStorage}.
     * @param licenseActivator a {@link LicenseActivator}.
     * @param messageBus a {@link MessageBus}.
     * @param adminContext a {@link AdminContext}.
     * @param context a {@link Context}.
     * @param executor a {@link Executor}.
     * @param logger a {@link Logger}.
     */
    protected BaseScheduleProcessor(final Scheduler scheduler,
                                    final T scheduleStorage,
                                    final LicenseActivator licenseActivator,
                                    final MessageBus messageBus,
                                    final AdminContext adminContext,
                                    final Context context,
                                    final Executor executor,
                                    final Logger logger)
    {
        super(adminContext);
        this.scheduler = scheduler;
        this.scheduleStorage = scheduleStorage;
        this.licenseActivator = licenseActivator;
        this.messageBus = messageBus;
        this.context = context;
        this.executor = executor;
        this.logger = logger;
    }

    @Override
    public void receive(final Message msg) throws MessageListenerException {
        // Messages whose action is "rollback" are dropped here and never reach the base
        // processor's handling.
        if (!msg.isSameAction("rollback")) {
            super.receive(msg);
        }
    }

    @Override
    protected void doWipe() throws FeatureProcessorException {
        final String TAG = "[doWipe]";
        logger.debug("[%s]%s - begin", me(), TAG);
        removeSchedule();
        logger.debug("[%s]%s - end", me(), TAG);
    }

    @Override
    protected void doApply() throws FeatureProcessorException {
        final String TAG = "[doApply]";
        logger.debug("[%s]%s - begin", me(), TAG);
        // Removing first keeps a second registration from piling up when apply runs again with the
        // same schedule id.
        removeSchedule();
        addSchedule();
        logger.debug("[%s]%s - end", me(), TAG);
    }

    protected Logger getLogger() {
        return logger;
    }

    protected T getScheduleStorage() {
        return scheduleStorage;
    }

    protected LicenseActivator getLicenseActivator() {
        return licenseActivator;
    }

    /**
     * Returns as soon as the task is queued, so the logged "end" comes before the queued work has
     * run.
     */
    protected void handleScheduleInternal() {
        final String TAG = "[handleScheduleInternal]";
        logger.debug("[%s]%s - begin", me(), TAG);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String TAG = "[handleScheduleInternal]$[run]";
                logger.debug("[%s]%s - begin", me(), TAG);

                // When this is false, handleSchedule is skipped for this firing and only the
                // warning message goes out. The next firing checks again.
                if (licenseActivator.canBeActivated()) {
                    logger.debug("[%s][handleScheduleInternal] - license is active - can proceed", me());
                    // Activation comes before handleSchedule, so the subclass runs with the
                    // license already activated when activation was needed.
                    licenseActivator.activateLicenseIfNeeded();
                    handleSchedule();
                } else {
                    logger.warn("[%s][handleScheduleInternal] - license is inactive - sending DS messagebus.", me());
                    // Builds a WARN-level custom event-log message from the localized "license is
                    // not activated" text.
                    final Message message = DsMessages.forEventLogMessage(
                            context.getString(R.string.license_is_not_activated), McEvent.CUSTOM_MESSAGE, LogLevel.WARN);
                    // Sends the message with sendMessageSilently rather than sendMessage.
                    messageBus.sendMessageSilently(message);
                }
                logger.debug("[%s]%s - end", me(), TAG);
            }
        });

        logger.debug("[%s]%s - end", me(), TAG);
    }

    /**
     * Subclass work for one schedule firing; it is called only from the executor task and only
     * after the license check passes.
     */
    protected abstract void handleSchedule();

    private void addSchedule() {
        final String TAG = "[addSchedule]";
        logger.debug("[%s]%s - begin", me(), TAG);

        final Schedule schedule = scheduleStorage.getSchedule();
        logger.debug("[%s]%s - adding schedule: %s", me(), TAG, schedule);

        // The listener keeps a reference to this processor, so each firing comes back through
        // handleScheduleInternal.
        scheduler.add(schedule, new ScheduleListener() {
            @Override
            public void onSchedule() {
                handleScheduleInternal();
            }

            // Removal needs no cleanup here.
            @Override
            public void onRemove() {
            }
        });

        logger.debug("[%s]%s - end", me(), TAG);
    }

    private void removeSchedule() {
        final String TAG = "[removeSchedule]";
        logger.debug("[%s]%s - begin", me(), TAG);

        final Schedule schedule = scheduleStorage.getSchedule();
        logger.debug("[%s]%s - removing schedule: %s", me(), TAG, schedule);

        // The scheduler is asked first, so wiping or applying when nothing is registered under
        // this id does not call remove.
        if (scheduler.exists(schedule.getId())) {
            scheduler.remove(schedule.getId());
        }

        logger.debug("[%s]%s - end", me(), TAG);
    }

    /**
     * Log prefix for all messages from this class; getClass() gives the concrete subclass, so the
     * messages name it.
     */
    private String me() {
        return getClass().getSimpleName();
    }
}
