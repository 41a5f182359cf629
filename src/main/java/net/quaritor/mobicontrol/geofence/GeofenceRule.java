/*
 * Holds one geofence rule as immutable values: the fence it belongs to, whether it fires on exit
 * instead of entry, and the script file to run.
 */
package net.quaritor.mobicontrol.geofence;

/**
 * A geofence rule: the script to run when the device enters (or exits) a fence.
 */
public class GeofenceRule {

    private final int ruleId;
    private final int fenceId;
    private final boolean eventOnExit;
    private final String scriptFileName;

    public GeofenceRule(final int ruleId, final int fenceId, final Boolean eventOnExit, final String scriptFileName) {
        this.ruleId = ruleId;
        this.fenceId = fenceId;
        // A null flag is read as false, so an absent value yields an entry rule; unboxing null
        // directly would throw NullPointerException.
        this.eventOnExit = eventOnExit != null && eventOnExit;
        this.scriptFileName = scriptFileName;
    }

    public int getRuleId() {
        return ruleId;
    }

    public int getFenceId() {
        return fenceId;
    }

    public boolean isEventOnExit() {
        return eventOnExit;
    }

    public String getScriptFileName() {
        return scriptFileName;
    }

    @Override
    public String toString() {
        return "GeofenceRule{rule=" + ruleId + ", fence=" + fenceId + ", exit=" + eventOnExit + ", script=" + scriptFileName + "}";
    }
}
