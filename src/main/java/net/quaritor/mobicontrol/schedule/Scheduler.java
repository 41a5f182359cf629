package net.quaritor.mobicontrol.schedule;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Runs each added schedule: at every next time of the schedule its listener's onSchedule is called
 * on the scheduler's timer thread, until the schedule has no next time or is removed.
 */
@Singleton
public class Scheduler {
    /**
     * Schedules count in whole seconds; the time after a firing is taken at least this much later
     * so that the same point is not fired twice.
     */
    private static final long MIN_STEP = 1000;

    private final Logger logger;
    private final Map<String, Entry> entries = new HashMap<>();
    private final Timer timer = new Timer("Scheduler", true);

    @Inject
    public Scheduler(Logger logger) {
        this.logger = logger;
    }

    /**
     * Adds a schedule; one already added under the same id is replaced.
     */
    public synchronized void add(Schedule schedule, ScheduleListener listener) {
        final Entry old = entries.remove(schedule.getId());
        if (old != null) {
            old.cancel();
        }
        final Entry entry = new Entry(schedule, listener);
        entries.put(schedule.getId(), entry);
        entry.scheduleNext(System.currentTimeMillis());
    }

    /**
     * @throws IllegalStateException when no schedule has this id
     */
    public void remove(String id) {
        final Entry entry;
        synchronized (this) {
            entry = entries.remove(id);
            if (entry == null) {
                throw new IllegalStateException("No schedule with id " + id);
            }
            entry.cancel();
        }
        entry.listener.onRemove();
    }

    public synchronized boolean exists(String id) {
        return entries.containsKey(id);
    }

    private final class Entry {
        private final Schedule schedule;
        private final ScheduleListener listener;
        private TimerTask task;

        private Entry(Schedule schedule, ScheduleListener listener) {
            this.schedule = schedule;
            this.listener = listener;
        }

        private void scheduleNext(long now) {
            if (!schedule.hasNext(now)) {
                logger.debug("[Scheduler] schedule %s has no next time", schedule.getId());
                return;
            }
            final long time = schedule.getNextTime(now);
            logger.debug("[Scheduler] schedule %s next at %d", schedule.getId(), time);
            task = new TimerTask() {
                @Override
                public void run() {
                    fire(time);
                }
            };
            timer.schedule(task, Math.max(0, time - System.currentTimeMillis()));
        }

        private void fire(long time) {
            synchronized (Scheduler.this) {
                if (entries.get(schedule.getId()) != this) {
                    return;
                }
            }
            try {
                listener.onSchedule();
            } catch (RuntimeException e) {
                logger.error("[Scheduler] schedule " + schedule.getId() + " failed", e);
            }
            synchronized (Scheduler.this) {
                if (entries.get(schedule.getId()) == this) {
                    scheduleNext(Math.max(System.currentTimeMillis(), time + MIN_STEP));
                }
            }
        }

        private void cancel() {
            if (task != null) {
                task.cancel();
            }
        }
    }
}
