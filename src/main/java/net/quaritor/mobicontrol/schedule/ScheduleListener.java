package net.quaritor.mobicontrol.schedule;

/**
 * Called by the {@link Scheduler} when its schedule fires and when the schedule is removed.
 */
public interface ScheduleListener {

    void onSchedule();

    void onRemove();
}
