/*
 * Replaces %imei% and %IMEI% with the device IMEI from HardwareInfo, fetched on each call.
 * Mixed-case spellings are not replaced.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.hardware.HardwareInfo;

class ImeiMacro implements MacroItem {
    private final HardwareInfo hardwareInfo;

    @Inject
    public ImeiMacro(final HardwareInfo hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }

    public String replace(final String command) {
        final String imei = hardwareInfo.getImei();
        return command.replace("%imei%", imei).replace("%IMEI%", imei);
    }
}
