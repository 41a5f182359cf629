/*
 * Replaces %mac% and %MAC% with the network MAC address from HardwareInfo, read fresh on each
 * call. Mixed-case spellings are not matched.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.hardware.HardwareInfo;

class MacAddressMacro implements MacroItem {
    private final HardwareInfo hardwareInfo;

    @Inject
    MacAddressMacro(final HardwareInfo hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }

    public String replace(final String command) {
        final String mac = hardwareInfo.getNetworkMacAddress();
        return command.replace("%mac%", mac).replace("%MAC%", mac);
    }
}
