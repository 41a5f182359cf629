package net.quaritor.mobicontrol.hardware;

import android.telephony.TelephonyManager;

/**
 * Facts about the device's network connections.
 */
public interface NetworkInfo {

    /**
     * @param protocolType 0 for any address type
     */
    String getIpAddress(int protocolType);

    int getIpAddressType();

    /**
     * The connection type in the server's codes (see DefaultNetworkInfo's CONNMGR_TYPE_ values).
     */
    int getConnectionType();

    String getWiFiMacAddress();

    String getWiFiSsid();

    String getWiFiBssid();

    int getWiFiRssi();

    boolean isWifiEnabled();

    boolean isNetworkAvailable();

    TelephonyManager getTelephonyManager();
}
