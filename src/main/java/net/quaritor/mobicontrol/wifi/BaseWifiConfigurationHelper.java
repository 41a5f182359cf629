/*
 * Helpers for Android WifiConfiguration: finding a configuration by network id or SSID in a list,
 * checking whether the platform has it configured or is connected to it, classifying its security,
 * and comparing two configurations. Network id -1 marks a configuration or connection as invalid.
 * SSIDs are compared after one pair of surrounding double quotes is removed, since
 * WifiConfiguration stores them quoted.
 */
package net.quaritor.mobicontrol.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Lookups and comparisons of platform Wi-Fi configurations. SSIDs are compared without their quotes.
 */
public class BaseWifiConfigurationHelper {

    public static WifiConfiguration findWifiConfiguration(int networkId, List<WifiConfiguration> configurations) {
        // A null list gives null, the same as no match, and the first match is returned.
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                if (configuration.networkId == networkId) {
                    return configuration;
                }
            }
        }
        return null;
    }

    public static WifiConfiguration findWifiConfigurationBySSID(String ssid, List<WifiConfiguration> configurations) {
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                if (compareWifiSSID(configuration.SSID, ssid)) {
                    return configuration;
                }
            }
        }
        return null;
    }

    public static boolean compareWifiSSID(String first, String second) {
        // E.g. "\"Office\"" and "Office" are equal; the match is case-sensitive, and a null on
        // either side is never equal.
        return first != null && second != null && unquote(first).equals(unquote(second));
    }

    /**
     * A configuration is set up when the platform lists it under its network id.
     */
    public static boolean isWifiConfigurationSetupDone(WifiConfiguration configuration, WifiManager wifiManager) {
        // Looks the id up in the platform's current list, so a configuration whose network has
        // since been removed counts as not set up.
        return isValidConfiguration(configuration)
                && findWifiConfiguration(configuration.networkId, wifiManager.getConfiguredNetworks()) != null;
    }

    public static boolean isWifiConfigConnected(WifiConfiguration configuration, WifiManager wifiManager) {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Connected only when the current connection's network id equals the configuration's; -1
        // on either side means not connected.
        return isValidConfiguration(configuration) && isValidWifiInfo(wifiInfo)
                && wifiInfo.getNetworkId() == configuration.networkId;
    }

    public static boolean isValidWifiInfo(WifiInfo wifiInfo) {
        return wifiInfo != null && wifiInfo.getNetworkId() != -1;
    }

    public static boolean isValidWifiSettings(WifiSettings settings) {
        return settings != null && !TextUtils.isEmpty(settings.getSsid()) && settings.getMode() != null;
    }

    public static boolean isValidConfiguration(WifiConfiguration configuration) {
        return configuration != null && configuration.networkId != -1;
    }

    public static WiFiSecurity getWifiSecurity(WifiConfiguration configuration) {
        // Checked in the order EAP, WPA, WEP, NONE, so a configuration that allows both WPA_EAP
        // and WPA_PSK is EAP. WEP is detected only by the first WEP key.
        if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return WiFiSecurity.EAP;
        }
        if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return WiFiSecurity.WPA;
        }
        if (configuration.wepKeys != null && configuration.wepKeys[0] != null) {
            return WiFiSecurity.WEP;
        }
        return WiFiSecurity.NONE;
    }

    /**
     * Compares what a profile defines: SSID, network id, hidden flag, security and keys.
     */
    public boolean isWifiConfigurationEquals(WifiConfiguration first, WifiConfiguration second) {
        // Arrays.equals is true for two null wepKeys arrays, and TextUtils.equals is true for two
        // null pre-shared keys.
        return compareWifiSSID(first.SSID, second.SSID)
                && first.networkId == second.networkId
                && first.hiddenSSID == second.hiddenSSID
                && getWifiSecurity(first) == getWifiSecurity(second)
                && TextUtils.equals(first.preSharedKey, second.preSharedKey)
                && Arrays.equals(first.wepKeys, second.wepKeys)
                && first.allowedKeyManagement.equals(second.allowedKeyManagement);
    }

    private static String unquote(String ssid) {
        // The length check keeps a single "\"" as it is rather than stripping it to empty.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
