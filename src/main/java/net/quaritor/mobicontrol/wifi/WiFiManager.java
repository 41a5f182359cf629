package net.quaritor.mobicontrol.wifi;

import android.content.Context;

/**
 * Wi-Fi configuration manager interface.
 */
public interface WiFiManager {

    /**
     * Add new Wi-Fi network to the managed list.
     *
     * @param settings Wi-Fi settings.
     */
    void addWifiAccessPoint(WifiSettings settings);

    /**
     * Update network information.
     *
     * @param settings  Wi-Fi settings.
     * @param networkId the network of the AP
     */
    void updateWifiAccessPoint(WifiSettings settings, int networkId);

    /**
     * Delete Wi-Fi network from the saved list.
     *
     * @param ssid the ssid of the AP
     */
    void deleteWifiAccessPoint(String ssid);

    /**
     * Find configured WiFi network Id
     *
     * @param ssid the access point SSID
     * @return the network Id
     */
    int getConfiguredWifiNetId(String ssid);

    /**
     * Looks up an access point's settings by SSID. The Samsung implementation returns null when no
     * matching profile exists.
     */
    WifiSettings getAccessPointBySsid(String accessPointId);

    /**
     * Reports whether Wi-Fi configuration is supported for the given context.
     */
    boolean isWifiSupported(Context context);

}
