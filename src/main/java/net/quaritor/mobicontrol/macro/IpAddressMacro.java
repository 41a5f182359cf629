/*
 * Handles the uppercase %IP% as well. The address comes from networkInfo.getIpAddress(0) on each
 * call, and mixed-case forms such as %Ip% are left unchanged.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.hardware.NetworkInfo;

/**
 * Replaces %ip% macro with current IP address.
 */
public class IpAddressMacro implements MacroItem {
    private final NetworkInfo networkInfo;

    @Inject
    public IpAddressMacro(final NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public String replace(final String command) {
        final String ipAddress = networkInfo.getIpAddress(0);
        return command.replace("%ip%", ipAddress).replace("%IP%", ipAddress);
    }
}
