/*
 * Reports the device's network state: connectivity, Wi-Fi details, local IP addresses and a
 * connection type expressed in a separate numeric scheme. getConnectionType reads the active
 * network's type and passes it to convertToWMConnectionTypes. That method returns
 * CONNMGR_TYPE_WIFI for Wi-Fi and otherwise asks getCellularConnectionType to pick one of the
 * three cellular constants from the radio technology. The Wi-Fi and telephony managers are fetched
 * once in the constructor and reused by every Wi-Fi and cellular query, while the connectivity
 * service is looked up on each call.
 */
package net.quaritor.mobicontrol.hardware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.inject.Inject;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import net.quaritor.mobicontrol.logging.Logger;

public class DefaultNetworkInfo implements NetworkInfo {

    public static final int CONNMGR_TYPE_WIFI = 32; // 0x20
    /**
     * Equals 0x100000; used as the fallback when the radio technology is in neither list of
     * getCellularConnectionType.
     */
    public static final int CONNMGR_TYPE_CELLULAR = 1048576;
    public static final int CONNMGR_TYPE_CELLULAR_2G = 3145731;
    public static final int CONNMGR_TYPE_CELLULAR_3G = 29360128;

    private static final String EMPTY = "";

    /**
     * Used as case labels next to the platform constants; they carry the same values as the
     * platform's LTE, EHRPD and HSPA+ network type constants.
     */
    private static final int NETWORK_TYPE_LTE = 13;
    private static final int NETWORK_TYPE_EHRPD = 14;
    private static final int NETWORK_TYPE_HSPAP = 15;

    private final Context context;
    private final Logger logger;
    private final TelephonyManager telephonyManager;
    private final WifiManager wifiManager;

    @Inject
    public DefaultNetworkInfo(final Context context, final Logger logger) {
        this.context = context;
        this.logger = logger;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Maps the cellular network type to a connection type.
     *
     * @return Uses mapping 'TelephonyManager.getNetworkType'
     */
    public int getCellularConnectionType() {
        final int type;

        // Technologies not listed, including an unknown type, fall to the generic cellular value;
        // LTE, HSPA+ and eHRPD are grouped with the 3G value.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                type = CONNMGR_TYPE_CELLULAR_2G;
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_LTE:
            case NETWORK_TYPE_HSPAP:
            case NETWORK_TYPE_EHRPD:
                type = CONNMGR_TYPE_CELLULAR_3G;
                break;

            default:
                type = CONNMGR_TYPE_CELLULAR;
                break;
        }

        return type;
    }

    @Override
    public String getIpAddress(final int protocolType) {
        // Stays empty when no address matches or the interface list cannot be read.
        String ip = EMPTY;
        try {
            final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // Every interface and address is visited and ip is overwritten on each match, so the
            // result is the last non-loopback address of the requested family in enumeration
            // order.
            while (en.hasMoreElements()) {
                final NetworkInterface intf = en.nextElement();
                final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    // protocol type 1 selects IPv6 addresses, any other value selects non-IPv6 addresses
                    if (protocolType == 1 && !(inetAddress instanceof Inet6Address)
                            || protocolType != 1 && inetAddress instanceof Inet6Address
                            || inetAddress.isLoopbackAddress()) {
                        continue;
                    }

                    ip = inetAddress.getHostAddress();

                    // For ipv6 address we need to remove scope value . e.g. fe80::f6f2:9070:eb6a:998a%wlan0
                    // scope will be wlan0 or eth0 or mac address, we always ignore the scope and send ip.
                    if (inetAddress instanceof Inet6Address) {
                        // An IPv6 address with an empty text form ends the whole search at once
                        // and returns an empty string, discarding any earlier match.
                        if (TextUtils.isEmpty(ip)) {
                            ip = EMPTY;
                            return ip;
                        }
                        final int index = ip.indexOf('%');
                        // For example fe80::1%wlan0 becomes fe80::1; an address with no scope
                        // suffix is kept unchanged.
                        if (index >= 0) {
                            ip = ip.substring(0, index);

                        }
                    }
                }
            }
        } catch (final SocketException ex) {
            logger.error("Cannot get network IP address", ex);
        }

        return ip;
    }

    @Override
    public int getIpAddressType() {
        return 0;
    }

    @Override
    public int getConnectionType() {
        // With no active network the type stays 0, the value of ConnectivityManager.TYPE_MOBILE,
        // so it is reported as a cellular type rather than as no connection.
        int type = 0;
        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final android.net.NetworkInfo info = conMgr.getActiveNetworkInfo();

        if (info != null) {
            type = info.getType();
        }
        return convertToWMConnectionTypes(type);
    }

    @Override
    public String getWiFiMacAddress() {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Colons are removed, giving the same colon-free format that DefaultHardwareInfo produces
        // for its MAC value.
        return (wifiInfo.getMacAddress() == null) ? EMPTY : wifiInfo.getMacAddress().replaceAll(":", "");
    }

    @Override
    public String getWiFiSsid() {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        final String sid = wifiInfo.getSSID();
        return (sid == null) ? EMPTY : sid;
    }

    @Override
    public String getWiFiBssid() {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        final String bsid = wifiInfo.getBSSID();
        return (bsid == null) ? EMPTY : bsid;
    }

    @Override
    public int getWiFiRssi() {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns the raw signal strength from the current connection info without any conversion.
        return wifiInfo.getRssi();
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    @Override
    public boolean isNetworkAvailable() {
        boolean isAvailable = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        final android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is present but not connected counts as unavailable.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Gets the telephony manager
     */
    @Override
    public TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

    /**
     * Windows Mobile Connection Type: CONNMGR_TYPE_WIFI = 0x20 CONNMGR_TYPE_CELLULAR = 0x100000; Android: TYPE_WIFI = 0x01 TYPE_MOBILE = 0x00;
     * TYPE_MOBILE_MMS = 0x02;
     * TYPE_MOBILE_SUPL 0x03;
     * TYPE_MOBILE_DUN = 0x04; TYPE_MOBILE_HIPRI = 0x05;
     */
    public int convertToWMConnectionTypes(final int type) {
        final int wmConnectionTypeMap;
        // Only Wi-Fi is singled out; mobile, DUN and every other network type are mapped through
        // the cellular lookup. Example: TYPE_WIFI gives 32 (0x20), while TYPE_MOBILE on an EDGE
        // radio gives CONNMGR_TYPE_CELLULAR_2G.
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                wmConnectionTypeMap = CONNMGR_TYPE_WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            default:
                wmConnectionTypeMap = getCellularConnectionType();
                break;
        }

        return wmConnectionTypeMap;
    }
}
