/*
 * Immutable pair of second offsets that sorts by start and then by end; equals and hashCode agree
 * with that order.
 */
package net.quaritor.comm.connectionschedule;

/**
 * A time interval [start, end] in seconds; ordered by start, then end.
 */
public class ConnectionInterval implements Comparable<ConnectionInterval> {
    private final long start;
    private final long end;

    public ConnectionInterval(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public int compareTo(ConnectionInterval other) {
        if (start != other.start) {
            // Compares explicitly instead of subtracting, since the difference of two longs does
            // not fit an int result.
            return start < other.start ? -1 : 1;
        }
        return end < other.end ? -1 : (end == other.end ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConnectionInterval && compareTo((ConnectionInterval) o) == 0;
    }

    @Override
    public int hashCode() {
        // Equal intervals have equal start and end, so they get equal hashes; for example, [10,
        // 20] gives 31*10+20 = 330.
        return (int) (31 * start + end);
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
