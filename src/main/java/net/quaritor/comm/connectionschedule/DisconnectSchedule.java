/*
 * Gives the moment the connection should next be dropped: the end of the first interval, in the
 * table's sorted order, that has not ended before now, returned in milliseconds.
 */
package net.quaritor.comm.connectionschedule;

import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.DateTimeUtils;

/** Disconnect schedule. Disconnect with the server forcefully.
 */
public class DisconnectSchedule extends ConnectionSchedule {

    private final Logger logger;

    public DisconnectSchedule(final List<ConnectionScheduleItem> list, final Logger logger) {
        super(DisconnectSchedule.class.getCanonicalName(), list, logger);
        this.logger = logger;
    }

    @Override
    public long getNextTime(final long currentTime) {
        long timeInSeconds = DateTimeUtils.convertMillisecondsToSeconds(currentTime);
        List<ConnectionInterval> intervals = buildIntervalTable(timeInSeconds);
        long startTime = 0;

        for (ConnectionInterval t : intervals) {
            long end = t.getEnd();
            // Unlike the connect side, an end equal to the current second still counts. The
            // assertion rejects a zero result, which is what remains when no interval qualifies.
            if (timeInSeconds <= end) {
                startTime = end;
                break;
            }
        }
        Assert.isTrue(startTime != 0, "Fixme : This one should never happen!");
        return DateTimeUtils.convertSecondsToMilliseconds(startTime);
    }

}
