/*
 * An immutable value for one fence crossing. It is built either from a location and a rule at the
 * current time, or by parsing its stored text. toString writes the semicolon form that fromString
 * reads back and that equals and hashCode compare, so two alerts are equal exactly when their
 * stored forms match. toNotifyMsg turns the alert into a script message for the server.
 */
package net.quaritor.mobicontrol.geofence;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.CommScriptMsg;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * A fence event to report to the server: the rule, enter or exit, where and when. Its stored form is
 * "rule;fence;exit;latitude;longitude;time".
 */
public class GeofenceAlert {

    private static final String SEPARATOR = ";";

    private final int ruleId;
    private final int fenceId;
    private final boolean exit;
    private final double latitude;
    private final double longitude;
    private final long time;

    public GeofenceAlert(final int ruleId, final int fenceId, final boolean exit, final double latitude,
                         final double longitude, final long time) {
        this.ruleId = ruleId;
        this.fenceId = fenceId;
        this.exit = exit;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public static GeofenceAlert fromLocationAndRule(final Geolocation location, final GeofenceRule rule) {
        // The timestamp is taken at creation, so an alert that is stored and sent later still
        // carries the moment of the crossing.
        return new GeofenceAlert(rule.getRuleId(), rule.getFenceId(), rule.isEventOnExit(),
                location.getLatitude(), location.getLongitude(), System.currentTimeMillis());
    }

    public static GeofenceAlert fromString(final String stored) {
        final String[] parts = stored.split(SEPARATOR);
        // Expects at least six fields in toString order. Fewer fields throw
        // ArrayIndexOutOfBoundsException, and a malformed number throws NumberFormatException.
        // Example: "3;7;true;45.5;-75.2;1000" gives rule 3, fence 7, exit true, and time 1000.
        return new GeofenceAlert(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Boolean.parseBoolean(parts[2]),
                Double.parseDouble(parts[3]), Double.parseDouble(parts[4]), Long.parseLong(parts[5]));
    }

    /**
     * The alert as the device-to-server notification message.
     */
    public CommMsgBase toNotifyMsg(final String deviceId, final Logger logger) {
        return new CommScriptMsg(logger, "geofence " + deviceId + " rule=" + ruleId + " fence=" + fenceId
                + " event=" + (exit ? "exit" : "enter") + " location=" + latitude + "," + longitude + " time=" + time);
    }

    @Override
    public String toString() {
        return ruleId + SEPARATOR + fenceId + SEPARATOR + exit + SEPARATOR + latitude + SEPARATOR + longitude + SEPARATOR + time;
    }

    @Override
    public boolean equals(final Object o) {
        // Comparing the text forms ties equality to the decimal rendering of the doubles;
        // GeofenceAlertStorage.delete relies on this to find the alert it removes.
        return o instanceof GeofenceAlert && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
