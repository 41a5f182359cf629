package net.quaritor.mobicontrol.geofence;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.schedule.Schedule;

/**
 * A periodic geofence check: between start and end, every period, location updates are gathered for
 * a window at the start of the period and evaluated when the window closes. The schedule therefore
 * fires twice per period: at the period start (window opens) and after the window (window closes).
 */
public class GeofencePeriodicSchedule implements Schedule {

    /**
     * How long locations are gathered at the start of each period, at most.
     */
    static final long LOCATION_UPDATE_WINDOW = 60 * 1000;

    private final int idx;
    private final long start;
    private final long end;
    private final long period;
    private final Logger logger;

    public GeofencePeriodicSchedule(final int idx, final long start, final long end, final long period, final Logger logger) {
        this.idx = idx;
        this.start = start;
        this.end = end == 0 ? Long.MAX_VALUE : end;
        this.period = period;
        this.logger = logger;
    }

    public int getIdx() {
        return idx;
    }

    @Override
    public String getId() {
        return "geofence-schedule-" + idx;
    }

    @Override
    public boolean shouldWakeup() {
        return true;
    }

    private long getWindow() {
        return Math.min(LOCATION_UPDATE_WINDOW, period / 2);
    }

    /**
     * True while the current time is inside the location-update window of its period.
     */
    public boolean isOnLocationUpdateSchedule() {
        final long now = System.currentTimeMillis();
        if (now < start || period <= 0) {
            return false;
        }
        return (now - start) % period < getWindow();
    }

    @Override
    public boolean hasNext(final long currentTime) {
        return period > 0 && getNextTime(currentTime) <= end;
    }

    @Override
    public long getNextTime(final long currentTime) {
        if (currentTime < start || period <= 0) {
            return start;
        }
        final long periodStart = start + ((currentTime - start) / period) * period;
        final long windowEnd = periodStart + getWindow();
        final long next = currentTime < windowEnd ? windowEnd : periodStart + period;
        logger.debug("[GeofencePeriodicSchedule][getNextTime] %s next: %s", getId(), next);
        return next;
    }

    @Override
    public String toString() {
        return "GeofencePeriodicSchedule{" + idx + ", start=" + start + ", end=" + end + ", period=" + period + "}";
    }
}
