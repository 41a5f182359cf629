/*
 * Immutable holder for one out-of-contact rule: a disconnect threshold, a repeat period and the
 * name of the script to run. It only stores and reports these values, with no validation in the
 * constructor, and it fixes no time unit; the units are whatever the code that builds it uses.
 */
package net.quaritor.mobicontrol.outofcontact;

/**
 * One out-of-contact action: after the device has been disconnected for the given time, run the
 * script, repeating every period.
 */
public class EventConfiguration {

    private final long maxTimeDisconnected;
    private final long periodForRepeats;
    private final String scriptName;

    public EventConfiguration(final long maxTimeDisconnected, final long periodForRepeats, final String scriptName) {
        this.maxTimeDisconnected = maxTimeDisconnected;
        this.periodForRepeats = periodForRepeats;
        this.scriptName = scriptName;
    }

    public long getMaxTimeDisconnected() {
        return maxTimeDisconnected;
    }

    public long getPeriodForRepeats() {
        return periodForRepeats;
    }

    public String getScriptName() {
        return scriptName;
    }

    @Override
    public String toString() {
        return "EventConfiguration{maxTimeDisconnected=" + maxTimeDisconnected + ", periodForRepeats="
                + periodForRepeats + ", scriptName=" + scriptName + "}";
    }
}
