package net.quaritor.comm.connectionschedule;

/**
 * One entry of the connection schedule: a daily time window repeated on the days of a period.
 */
public class ConnectionScheduleItem {
    private final ConnectionInterval interval;
    private final Period period;

    public ConnectionScheduleItem(ConnectionInterval interval, Period period) {
        this.interval = interval;
        this.period = period;
    }

    public ConnectionInterval getInterval() {
        return interval;
    }

    public Period getPeriod() {
        return period;
    }

    @Override
    public String toString() {
        return period + " " + interval;
    }
}
