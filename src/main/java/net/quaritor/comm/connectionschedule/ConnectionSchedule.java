/*
 * Turns a list of schedule items, each a time window paired with a repeat period, into concrete
 * intervals in seconds around a given moment. Subclasses call buildIntervalTable, which asks
 * getNext for each item's current or upcoming occurrence, folds it into the table with
 * mergeInterval, and sorts the result. Both hasNext and shouldWakeup return true for every
 * instance, so the scheduler always treats these schedules as live.
 */
package net.quaritor.comm.connectionschedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.schedule.Schedule;

public abstract class ConnectionSchedule implements Schedule {
    private static final int THIRD_DAY = 3;
    private static final int MILLIS_IN_SEC = 1000;
    private final List<ConnectionScheduleItem> list;
    private final String id;
    private final Logger logger;
    private static final long TIME_SEC_PER_DAY = 24 * 3600;

    protected ConnectionSchedule(final String id, final List<ConnectionScheduleItem> list, final Logger logger) {
        this.id = id;
        this.list = list;
        this.logger = logger;
    }

    @Override
    public boolean hasNext(final long currentTime) {
        return true;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean shouldWakeup() {
        return true;
    }

    /**
     * Folds t into the table. It merges with at most one existing interval: the first in list
     * order that holds t's start or end, or that lies wholly inside t. The merged span replaces
     * that entry, and otherwise t is added unchanged. The break right after remove keeps the
     * for-each loop from failing on the changed list.
     */
    private static void mergeInterval(List<ConnectionInterval> intervals, ConnectionInterval t) {
        long curStart = t.getStart();
        long curEnd = t.getEnd();
        boolean needToExtend = false;
        for (ConnectionInterval t1 : intervals) {
            long start = t1.getStart();
            long end = t1.getEnd();
            if (curStart >= start && curStart <= end) {
                curStart = start;
                needToExtend = true;
            }
            if (curEnd >= start && curEnd <= end) {
                curEnd = end;
                needToExtend = true;
            }
            if (curStart < start && curEnd > end) {
                needToExtend = true;
            }
            if (needToExtend) {
                intervals.remove(t1);
                t = new ConnectionInterval(curStart, curEnd);
                break;
            }
        }

        intervals.add(t);
    }

    List<ConnectionInterval> buildIntervalTable(final long timeInSeconds) {
        List<ConnectionInterval> intervals = new ArrayList<>();
        for (ConnectionScheduleItem it : list) {
            ConnectionInterval t = getNext(it, timeInSeconds);
            mergeInterval(intervals, t);
            // An occurrence that has already begun also gets its next repetition one period later,
            // so the table holds a start after now. Example: with a one-day period and a
            // 9:00–17:00 window, at 12:00 both today's and tomorrow's 9:00–17:00 are added.
            if (t.getStart() <= timeInSeconds) {
                t = new ConnectionInterval(t.getStart() + it.getPeriod().getPeriodInSec(), t.getEnd() + it.getPeriod().getPeriodInSec());
                mergeInterval(intervals, t);
            }
        }

        Collections.sort(intervals);
        return intervals;
    }

    protected ConnectionInterval getNext(final ConnectionScheduleItem item, long currentTimeInSec) {
        // the period start is computed from one second past the current time
        long currentTimeInSecond = currentTimeInSec;
        currentTimeInSecond++;

        ConnectionInterval template = item.getInterval();
        Period howOften = item.getPeriod();

        // The remainder locates the current period boundary. Three days are then subtracted, so an
        // occurrence that began before that boundary but has not ended yet can still be found.
        long tmp = currentTimeInSecond % howOften.getPeriodInSec();

        // step back three days from the start of the current period
        long saveStartPointInSec = currentTimeInSecond - tmp - 3 * TIME_SEC_PER_DAY;
        // with some simplifications we can get start/end point by those coordinates:
        //case 1: start = savedPointInSec , end = savedPointInSec+end-start
        //case 2: start = savedPointInSec+start , end = savedPointInSec+end
        long startPoint = saveStartPointInSec + howOften.getStartInSec();
        long endPoint = saveStartPointInSec + howOften.getEndInSec();

        long currPoint = startPoint;
        long currStartPoint, currEndPoint;
        // Walks forward a day at a time from the period's start offset and returns the first
        // occurrence whose end is not before the current time as passed in, without the added
        // second. When the day cursor reaches the period's end offset, it jumps to the same window
        // in the next period, so the loop keeps advancing.
        while (true) {
            currStartPoint = currPoint + template.getStart();
            currEndPoint = currPoint + template.getEnd();
            if (currentTimeInSec <= currEndPoint) {
                ConnectionInterval interval = new ConnectionInterval(currStartPoint, currEndPoint);
                return interval;
            }

            currPoint += TIME_SEC_PER_DAY;
            if (currPoint >= endPoint) {
                startPoint += howOften.getPeriodInSec();
                endPoint += howOften.getPeriodInSec();
                currPoint = startPoint;
            }
        }
    }

}
