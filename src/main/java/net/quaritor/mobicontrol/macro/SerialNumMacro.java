/*
 * Fills the serial-number tag with whatever HardwareInfo returns from getAndroidDeviceId.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.hardware.HardwareInfo;

class SerialNumMacro implements MacroItem {
    private final HardwareInfo hardwareInfo;

    @Inject
    public SerialNumMacro(HardwareInfo hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }

    @Override
    public String replace(String source) {
        String deviceId = hardwareInfo.getAndroidDeviceId();
        // Only %SERIALNUM% and %serialnum% match, and each occurrence is replaced literally with
        // the same ID fetched once per call.
        return source.replace("%SERIALNUM%", deviceId).replace("%serialnum%", deviceId);
    }
}
