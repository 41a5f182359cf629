package net.quaritor.mobicontrol.admin;

/**
 * Tells whether the agent is an active device administrator and gives that role up.
 */
public interface DeviceAdministrationManager {

    boolean isAdminActive();

    void disableAdmin();
}
