/*
 * Abstract kiosk profile that holds a menu item list and a folder path; subclasses supply only the
 * numeric id.
 */
package net.quaritor.mobicontrol.lockdown;

import java.util.List;

import net.quaritor.mobicontrol.lockdown.template.LockdownMenuItem;

/**
 * A kiosk menu: its items and the folder holding its images and scripts.
 */
public abstract class LockdownProfile {
    private final List<LockdownMenuItem> menuItems;
    private final String kioskFolder;

    protected LockdownProfile(final List<LockdownMenuItem> menuItems, final String kioskFolder) {
        this.menuItems = menuItems;
        this.kioskFolder = kioskFolder;
    }

    public abstract int getId();

    public List<LockdownMenuItem> getMenuItemsList() {
        // Returns the stored list itself, so a caller's changes are seen by the profile.
        return menuItems;
    }

    public String getKioskFolder() {
        return kioskFolder;
    }
}
