package net.quaritor.mobicontrol.admin;

/**
 * What the agent does on the device admin events delivered to {@link DeviceAdmin}.
 */
public interface DeviceAdminHelper {

    void handleAdminActivation();

    void handleAdminDeactivation();

    void handleAdminDisableRequested();

    void handleAdminPasswordChanged();
}
