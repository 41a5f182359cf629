/*
 * Holds the settings of the speed-triggered kiosk profile as final fields set once by the
 * constructor, next to the menu items and kiosk folder kept by the base profile. The two delay
 * getters turn the stored whole seconds into milliseconds. The other getters return their fields
 * unchanged, and no value is range-checked.
 */
package net.quaritor.mobicontrol.lockdown.speed;

import java.util.List;

import net.quaritor.mobicontrol.lockdown.LockdownProfile;
import net.quaritor.mobicontrol.lockdown.template.LockdownMenuItem;

/**
 * The kiosk menu shown while the device moves faster than the threshold (profile id 1).
 */
public class LockdownSpeedProfile extends LockdownProfile {
    /**
     * Returned by getId to tell this profile apart from other lockdown profiles.
     */
    public static final int ID = 1;
    private static final int MILLIS_PER_SECOND = 1000;

    private final boolean enabled;
    private final float speedThreshold;
    private final int engage;
    private final int disengage;
    private final int startTime;
    private final int endTime;
    private final int state;
    private final String engageScriptName;
    private final String disengageScriptName;

    /**
     * The menu items and kiosk folder go to LockdownProfile. Every other argument is stored as
     * given, so a negative delay or a window with its end before its start is kept as it is.
     */
    public LockdownSpeedProfile(final List<LockdownMenuItem> menuItems, final String kioskFolder, final boolean enabled,
                                final float speedThreshold, final int engage, final int disengage, final int startTime,
                                final int endTime, final int state, final String engageScriptName,
                                final String disengageScriptName) {
        super(menuItems, kioskFolder);
        this.enabled = enabled;
        this.speedThreshold = speedThreshold;
        this.engage = engage;
        this.disengage = disengage;
        this.startTime = startTime;
        this.endTime = endTime;
        this.state = state;
        this.engageScriptName = engageScriptName;
        this.disengageScriptName = disengageScriptName;
    }

    @Override
    public int getId() {
        return ID;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Speed threshold in meters per second. */
    public float getSpeedThreshold() {
        return speedThreshold;
    }

    /** Engage delay; stored in seconds. */
    public long getEngageInMili() {
        // The cast applies to engage before the multiplication, so the product is computed in long
        // and cannot wrap around int. For example, 30 gives 30000, and Integer.MAX_VALUE gives
        // about 2.1e12 rather than a negative number.
        return (long) engage * MILLIS_PER_SECOND;
    }

    /** Disengage delay; stored in seconds. */
    public long getDisengageMili() {
        // Widened to long in the same way as the engage delay, so 5 seconds gives 5000.
        return (long) disengage * MILLIS_PER_SECOND;
    }

    /** Start of the daily window, seconds since midnight. */
    public int getStartTime() {
        return startTime;
    }

    /** End of the daily window, seconds since midnight. */
    public int getEndTime() {
        return endTime;
    }

    public int getState() {
        return state;
    }

    public String getEngageScriptName() {
        return engageScriptName;
    }

    public String getDisengegeScriptName() {
        return disengageScriptName;
    }
}
