/*
 * Replaces the RSSI tag with the current Wi-Fi signal reading from NetworkInfo, converted to
 * decimal text.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.hardware.NetworkInfo;

class RssiMacro implements MacroItem {
    private final NetworkInfo networkInfo;

    @Inject
    public RssiMacro(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    @Override
    public String replace(String source) {
        String rssi = String.valueOf(networkInfo.getWiFiRssi());
        // Only the all-lowercase and all-uppercase tags are replaced, so a mixed-case %Rssi% stays
        // as is.
        return source.replace("%rssi%", rssi).replace("%RSSI%", rssi);
    }
}
