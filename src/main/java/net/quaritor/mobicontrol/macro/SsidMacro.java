/*
 * Replaces the SSID tag with the Wi-Fi network name that NetworkInfo currently reports.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.hardware.NetworkInfo;

public class SsidMacro implements MacroItem {
    private final NetworkInfo networkInfo;

    @Inject
    public SsidMacro(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    @Override
    public String replace(String source) {
        String replacer = networkInfo.getWiFiSsid();
        // One lookup serves both literal replacements, %SSID% and then %ssid%, and any other
        // casing is left in place.
        return source.replace("%SSID%", replacer).replace("%ssid%", replacer);
    }
}
