/*
 * Vendor-neutral contract for the enterprise device manager: it hands out the application, misc
 * and roaming policy facades, and reads and writes password rules for a given admin component.
 */
package net.quaritor.mobicontrol.android.mdm.facade;

import android.content.ComponentName;

/**
 * The project's view of the Samsung enterprise device manager.
 */
public interface EnterpriseDeviceManager {

    ApplicationPolicy getApplicationPolicy();

    MiscPolicy getMiscPolicy();

    RoamingPolicy getRoamingPolicy();

    int getMinPasswordComplexChars(ComponentName admin);

    void setMinPasswordComplexChars(ComponentName admin, int value);

    int getPasswordExpires(ComponentName admin);

    void setPasswordExpires(ComponentName admin, int value);

    int getPasswordHistory(ComponentName admin);

    void setPasswordHistory(ComponentName admin, int value);

    void reboot(String reason);
}
