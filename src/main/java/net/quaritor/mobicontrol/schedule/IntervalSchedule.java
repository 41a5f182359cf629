package net.quaritor.mobicontrol.schedule;

import net.quaritor.mobicontrol.util.DateTimeUtils;

/**
 * Fires at start and then every interval, up to end (all in milliseconds).
 */
public class IntervalSchedule implements Schedule {
    private static final String SEPARATOR = ",";

    private final String id;
    private final long start;
    private final long end;
    private final long interval;
    private final boolean wakeup;

    public IntervalSchedule(String id, long start, long end, long interval, boolean wakeup) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.interval = interval;
        this.wakeup = wakeup;
    }

    /**
     * Parses "start,end,interval" as stored from the server's configuration: start and end are
     * Windows FILETIME values (end 0: no end), interval is in seconds (0: only once).
     */
    public static Schedule fromString(String id, String value) {
        final String[] parts = value.split(SEPARATOR);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Schedule must be start,end,interval: " + value);
        }
        final long start = DateTimeUtils.convertWindowsTimeToUnixTime(Long.parseLong(parts[0].trim()));
        final long fileTimeEnd = Long.parseLong(parts[1].trim());
        final long end = fileTimeEnd == 0 ? Long.MAX_VALUE : DateTimeUtils.convertWindowsTimeToUnixTime(fileTimeEnd);
        final long interval = DateTimeUtils.convertSecondsToMilliseconds(Long.parseLong(parts[2].trim()));
        return new IntervalSchedule(id, start, end, interval, true);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean shouldWakeup() {
        return wakeup;
    }

    @Override
    public boolean hasNext(long currentTime) {
        return getNextTime(currentTime) <= end && (interval > 0 || currentTime < start);
    }

    /**
     * The first firing time after currentTime (start itself while it lies ahead).
     */
    @Override
    public long getNextTime(long currentTime) {
        if (currentTime < start || interval <= 0) {
            return start;
        }
        return start + ((currentTime - start) / interval + 1) * interval;
    }

    @Override
    public String toString() {
        return "IntervalSchedule{" + id + ", start=" + start + ", end=" + end + ", interval=" + interval + '}';
    }
}
