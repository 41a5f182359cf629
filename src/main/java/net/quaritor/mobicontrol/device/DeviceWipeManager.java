package net.quaritor.mobicontrol.device;

/**
 * Wipes the device to its factory state.
 */
public interface DeviceWipeManager {

    void wipeDevice();

    void wipeDeviceAndExternalStorage();
}
