/*
 * Gives the moment the next connection should start. The current time is turned into seconds, the
 * shared interval table is built around it, and the earliest interval that starts after that
 * second gives the answer in milliseconds.
 */
package net.quaritor.comm.connectionschedule;

import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.DateTimeUtils;

/**
 * Connect schedule. Attempt connect to server if this schedule has event
 */
public class ConnectSchedule extends ConnectionSchedule {

    private final Logger logger;

    public ConnectSchedule(final List<ConnectionScheduleItem> list, Logger logger) {
        super(ConnectSchedule.class.getCanonicalName(), list, logger);
        this.logger = logger;
    }

    @Override
    public long getNextTime(final long currentTime) {
        long timeInSeconds = DateTimeUtils.convertMillisecondsToSeconds(currentTime);
        List<ConnectionInterval> intervals = buildIntervalTable(timeInSeconds);
        long startTime = 0;

        for (ConnectionInterval t : intervals) {
            long start = t.getStart();
            // Only a strictly later start counts, so an interval that began at or before now is
            // skipped. If no interval qualifies, the zero start value is converted and returned.
            if (timeInSeconds < start) {
                startTime = start;
                break;
            }
        }
        return DateTimeUtils.convertSecondsToMilliseconds(startTime);
    }

}
