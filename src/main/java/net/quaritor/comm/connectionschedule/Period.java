package net.quaritor.comm.connectionschedule;

/**
 * How often a connection window repeats. Start and end are the days the window applies to, in
 * seconds counted from the Monday that {@link ConnectionSchedule} takes as the period origin.
 */
public enum Period {
    DAILY("Daily", 1, 0, 1),
    WEEKDAYS("Weekdays", 7, 0, 5),
    WEEKENDS("Weekends", 7, 5, 7),
    MONDAY("Monday", 7, 0, 1),
    TUESDAY("Tuesday", 7, 1, 2),
    WEDNESDAY("Wednesday", 7, 2, 3),
    THURSDAY("Thursday", 7, 3, 4),
    FRIDAY("Friday", 7, 4, 5),
    SATURDAY("Saturday", 7, 5, 6),
    SUNDAY("Sunday", 7, 6, 7);

    private static final long SECONDS_PER_DAY = 24L * 3600;

    private final String serverName;
    private final long periodInSec;
    private final long startInSec;
    private final long endInSec;

    Period(String serverName, int periodDays, int startDay, int endDay) {
        this.serverName = serverName;
        this.periodInSec = periodDays * SECONDS_PER_DAY;
        this.startInSec = startDay * SECONDS_PER_DAY;
        this.endInSec = endDay * SECONDS_PER_DAY;
    }

    /**
     * The name the server writes in a schedule entry (it may send a prefix of it).
     */
    public String getServerName() {
        return serverName;
    }

    public long getPeriodInSec() {
        return periodInSec;
    }

    public long getStartInSec() {
        return startInSec;
    }

    public long getEndInSec() {
        return endInSec;
    }
}
