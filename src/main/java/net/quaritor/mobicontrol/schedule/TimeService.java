package net.quaritor.mobicontrol.schedule;

/**
 * The current time, in milliseconds since the epoch.
 */
public class TimeService {

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
