/*
 * Keeps the connect and disconnect schedules registered with the scheduler in step with the stored
 * connection settings, and tells whether the current moment falls inside a scheduled connection
 * window. A post-startup message triggers reloadSchedule. It removes any earlier registrations,
 * rebuilds both schedules from the stored items when schedule mode is active, and adds each one
 * with a listener that posts to the message bus. isInsideSchedule reads both schedules, so it only
 * works after a reload in schedule mode; stop leaves both fields null.
 */
package net.quaritor.comm.connectionschedule;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.schedule.Schedule;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.util.Assert;

/** Class responsible to create ConnectSchedule and DisconnectSchedule.
 * It is used in the connection management.
 */
@SubscribeTo(destinations = {"net.quaritor.mobicontrol.lifecycle.post_startup"})
public final class ConnectionScheduleManager implements MessageListener {

    private final Scheduler scheduler;
    private final ConnectionSettingsStorage storage;
    private final Logger logger;
    private final MessageBus messageBus;
    private Schedule onConnectSchedule;
    private Schedule onDisconnectSchedule;

    @Inject
    public ConnectionScheduleManager(final Scheduler scheduler,
                                     final ConnectionSettingsStorage storage,
                                     final Logger logger,
                                     final MessageBus messageBus) {
        Assert.notNull(scheduler, "scheduler parameter can't be null.");
        Assert.notNull(storage, "storage parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");
        Assert.notNull(messageBus, "messageBus parameter can't be null.");
        this.scheduler = scheduler;
        this.storage = storage;
        this.logger = logger;
        this.messageBus = messageBus;
    }

    /**
     * Resource should run only inside Schedule Scope
     * It might happen that there is no next Connect Schedule, but we have still DisconnectSchedule = so we should run.
     * Also we should not schedule extend:
     * <--->           <->
     * -+-------+-----+---+-+-------> (time)
     * start  now   stop   start
     * |______________|
     * <<<<<<<<<<<<<<>>>>>>>>>>>>>>
     * <<<<-----           ----->>>>
     * So if we have start time before stop time we do not schedule that feature(Start means we now connected. So in fact we already should be connected).
     * if Start time is after stop time we schedule it (because according start stop we should wait before we connect)
     */
    public boolean isInsideSchedule() {
        // Both schedules must exist. They are null before the first reload, after stop, and
        // whenever the stored mode is not schedule mode.
        Assert.isTrue(onConnectSchedule != null && onDisconnectSchedule != null, "isInsideSchedule schedule should be defined");
        long currentTime = System.currentTimeMillis();
        // The same timestamp goes to every check, so each one rebuilds its interval table against
        // a single moment.
        return isInsideNormalSchedule(currentTime) || isInsideExtendedSchedule(currentTime);
    }

    private boolean isInsideNormalSchedule(long currentTime) {
        return isTimePassedScheduleStartTime(currentTime) && isTimeHasNotPassedScheduleStopTime(currentTime);
    }

    // Covers the case where the next connect lies ahead but a disconnect is due first, which means
    // a window is already open. Example: at 12:00, with the next disconnect at 17:00 and the next
    // connect tomorrow at 9:00, stop comes before start, so the time counts as inside. At 20:00
    // the next connect at 9:00 comes before the next disconnect at 17:00, so it does not.
    private boolean isInsideExtendedSchedule(long currentTime) {
        return isTimeHasNotPassedScheduleStartTime(currentTime)
                && isTimeHasNotPassedScheduleStopTime(currentTime)
                && isTimeStartTimeBiggerThanStopTime(currentTime);
    }

    private boolean isTimeHasNotPassedScheduleStartTime(long currentTime) {
        long start = onConnectSchedule.getNextTime(currentTime);
        logger.debug("[ConnectionScheduleManager][isTimePassedScheduleStartTime] is inside: %s", currentTime < start);
        return currentTime < start;
    }

    private boolean isTimeStartTimeBiggerThanStopTime(long currentTime) {
        long start = onConnectSchedule.getNextTime(currentTime);
        long stop = onDisconnectSchedule.getNextTime(currentTime);
        logger.debug("[ConnectionScheduleManager][isTimeStartTimeBiggerThanStopTime] Feature Start Time: %s", stop < start);
        return stop < start;
    }

    private boolean isTimePassedScheduleStartTime(Long currentTime) {
        long start = onConnectSchedule.getNextTime(currentTime);
        logger.debug("[ConnectionScheduleManager][isTimePassedScheduleStartTime] is inside: %s", start < currentTime);
        return start < currentTime;
    }

    private boolean isTimeHasNotPassedScheduleStopTime(Long currentTime) {
        long stop = onDisconnectSchedule.getNextTime(currentTime);
        logger.debug("[ConnectionScheduleManager][isTimeHasNotPassedScheduleStopTime] is not passed: %s", currentTime < stop);
        return currentTime < stop;
    }

    public boolean isInManualMode() {
        return storage.isManualModeEnabled();
    }

    public boolean isPersistentModeEnabled() {
        // A stored mode of 0 means persistent connection, 1 means schedule mode and 2 means manual
        // mode. The storage passes 0 as the fallback when it reads the mode.
        return storage.getConnectionMode() == 0;
    }

    public boolean isScheduleModeEnabled() {
        return storage.getConnectionMode() == 1;
    }

    // Schedules are removed by id, and each id is its class's canonical name, so there is at most
    // one connect and one disconnect registration. Calling this when nothing is registered does
    // nothing.
    public void stop() {
        if (onConnectSchedule != null) {
            scheduler.remove(onConnectSchedule.getId());
            onConnectSchedule = null;
        }
        if (onDisconnectSchedule != null) {
            scheduler.remove(onDisconnectSchedule.getId());
            onDisconnectSchedule = null;
        }
    }

    public void reloadSchedule() {
        stop();

        // Outside schedule mode the method ends after stop, leaving no registrations and both
        // fields null.
        if (storage.isScheduleConnectionModeEnabled()) {
            List<ConnectionScheduleItem> list = readIntervals();
            // An empty item list fails this state assertion before any schedule is built.
            Assert.state(!list.isEmpty(), "Schedule we should have schedule items: " + list);
            onConnectSchedule = new ConnectSchedule(list, logger);
            onDisconnectSchedule = new DisconnectSchedule(list, logger);

            // Register scheduled event only when we have next time to schedule.
            boolean result = needToSchedule(onConnectSchedule, onDisconnectSchedule);
            // The base schedule's hasNext returns true for any time, so with these two schedules
            // both are always registered.
            if (result) {
                scheduler.add(onConnectSchedule, new OnConnectScheduleListener(messageBus));
                scheduler.add(onDisconnectSchedule, new OnDisconnectScheduleListener(messageBus));
            }
        }
    }

    private List<ConnectionScheduleItem> readIntervals() {
        List<ConnectionScheduleItem> list = new ArrayList<>();
        // Items are read from index 1 upward until the first index with no stored value. A gap
        // therefore ends the list, and any items after it are ignored.
        for (int i = 1; ; i++) {
            ConnectionScheduleItem item = storage.getSchedule(i);
            if (item != null) {
                list.add(item);
            } else {
                break;
            }
        }
        return list;
    }

    private boolean needToSchedule(Schedule onConnectSchedule1, Schedule onDisconnectSchedule1) {
        long currentTime = System.currentTimeMillis();
        return onConnectSchedule1.hasNext(currentTime) && onDisconnectSchedule1.hasNext(currentTime);
    }

    // The only subscribed destination is the post-startup lifecycle one, so every received message
    // simply triggers a reload.
    @Override
    public void receive(final Message message) throws MessageListenerException {
        reloadSchedule();
    }

}
