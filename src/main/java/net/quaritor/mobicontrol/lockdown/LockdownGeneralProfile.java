/*
 * Kiosk profile with id 2, passing its menu items and kiosk folder unchanged to LockdownProfile.
 */
package net.quaritor.mobicontrol.lockdown;

import java.util.List;

import net.quaritor.mobicontrol.lockdown.template.LockdownMenuItem;

/**
 * The kiosk menu shown normally (profile id 2).
 */
public class LockdownGeneralProfile extends LockdownProfile {
    public static final int ID = 2;

    public LockdownGeneralProfile(final List<LockdownMenuItem> menuItems, final String kioskFolder) {
        super(menuItems, kioskFolder);
    }

    @Override
    public int getId() {
        // This constant id tells this profile apart from other LockdownProfile subclasses.
        return ID;
    }
}
