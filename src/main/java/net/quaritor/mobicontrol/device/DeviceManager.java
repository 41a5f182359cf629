package net.quaritor.mobicontrol.device;

/**
 * Reboots and locks the device.
 */
public interface DeviceManager {

    void reboot(String reason);

    void lockScreen();

    boolean isExternalStoragePresent();
}
