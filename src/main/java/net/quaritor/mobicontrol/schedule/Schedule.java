package net.quaritor.mobicontrol.schedule;

/**
 * A named series of points in time (milliseconds since the epoch) at which the {@link Scheduler}
 * calls the schedule's listener.
 */
public interface Schedule {

    String getId();

    /**
     * Whether the device should be woken up for this schedule.
     */
    boolean shouldWakeup();

    boolean hasNext(long currentTime);

    long getNextTime(long currentTime);
}
