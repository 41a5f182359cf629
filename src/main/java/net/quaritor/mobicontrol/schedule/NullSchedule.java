/*
 * A schedule that has no times. Scheduler.add finds hasNext false, so it queues no timer task and
 * never calls the listener.
 */
package net.quaritor.mobicontrol.schedule;

/**
 * A schedule that never fires.
 */
public class NullSchedule implements Schedule {
    private final String id;

    public NullSchedule(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean shouldWakeup() {
        return false;
    }

    @Override
    public boolean hasNext(long currentTime) {
        return false;
    }

    @Override
    public long getNextTime(long currentTime) {
        // Callers check hasNext first, so this value is never used as a firing time.
        return 0;
    }

    @Override
    public String toString() {
        return "NullSchedule{" + id + '}';
    }
}
