/*
 * Supplies device identity and hardware details for the platform, caching lookups so each instance
 * queries the telephony and Wi-Fi services at most once. getAndroidDeviceId reads a stored id
 * first. Only when none is stored does it derive one from the IMEI, then the Wi-Fi MAC, then the
 * secure Android id, and it saves any non-empty result. getImei and getNetworkMacAddress each keep
 * a value plus a flag in instance fields. getAgentUniqueId stores a random UUID on first use, so
 * later calls return the same string.
 */
package net.quaritor.mobicontrol.hardware;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.inject.Inject;

import java.util.UUID;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.annotation.Permission;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.StringUtils;

import org.jetbrains.annotations.Nullable;

@Permission(
        id = "android.permission.READ_PHONE_STATE",
        target = TelephonyManager.class
)
public class DefaultHardwareInfo implements HardwareInfo {
    public static final String ANDROID_PLATFORM = "Android";

    private final Context context;
    private final SettingsStorage storage;
    private final Logger logger;

    private String imei;
    private String wifiMac;
    /**
     * Each flag is set before its lookup runs, so even a missing system service marks the value as
     * fetched, and later calls return the cached field without retrying.
     */
    private boolean isWifiMacIsValid;
    private boolean isImeiValid;

    @Inject
    public DefaultHardwareInfo(Context context, SettingsStorage storage, Logger logger) {
        this.context = context;
        this.storage = storage;
        this.logger = logger;
    }

    @Override
    public String getPlatformName() {
        return ANDROID_PLATFORM;
    }

    @Override
    public String getProcessorName() {
        return Build.CPU_ABI;
    }

    @Override
    public int getProcessorType() {
        return 0;
    }

    @Override
    public String getAndroidDeviceId() {
        String uniqueID = storage.getValue(Constants.FULL_DEVICE_ID).getString("");
        if (TextUtils.isEmpty(uniqueID)) {
            uniqueID = calculateDeviceId();
            // An empty result is not stored, so the next call runs the derivation again instead of
            // locking in a blank id.
            if (uniqueID.length() > 0) {
                storage.setValue(Constants.FULL_DEVICE_ID, StorageValue.fromString(uniqueID));
            }
        }
        return uniqueID;
    }

    protected String calculateDeviceId() {
        String uniqueID = getImei();
        //use MAC address if IMEI does not exist
        if (TextUtils.isEmpty(uniqueID)) {
            uniqueID = getNetworkMacAddress();
        }
        //use android_id if both IMEI and MAC address are not available
        if (TextUtils.isEmpty(uniqueID)) {
            uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Only a null from the secure-settings lookup reaches this branch; an empty string from it
        // is returned as is.
        if (uniqueID == null) {
            logger.warn("[DefaultHardwareInfo][calculateDeviceId] - device id can not be found.");
            uniqueID = "";
        }

        return uniqueID;
    }

    @SuppressWarnings({"MissingPermission"})
    @Override
    public String getImei() {
        if (isImeiValid) {
            return imei;
        }

        isImeiValid = true;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return imei;
        }

        imei = StringUtils.fixNull(telephonyManager.getDeviceId());
        return imei;
    }

    @Override
    @Nullable
    public String getNetworkMacAddress() {
        if (isWifiMacIsValid) {
            return wifiMac;
        }

        isWifiMacIsValid = true;
        WifiManager wiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wiFiManager == null) {
            return wifiMac;
        }

        WifiInfo wifiInfo = wiFiManager.getConnectionInfo();
        String strMac = wifiInfo.getMacAddress();
        // Separators are stripped, so a MAC read as aa:bb:cc:dd:ee:ff is kept as aabbccddeeff.
        wifiMac = strMac == null ? "" : strMac.replaceAll(":", "");
        return wifiMac;
    }

    @Override
    public String getAgentUniqueId() {
        // A null default means a missing or an empty stored value both lead to a new UUID, which
        // is saved before returning.
        String uniqueId = storage.getValue(Constants.FULL_UUID).getString(null);

        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
            storage.setValue(Constants.FULL_UUID, StorageValue.fromString(uniqueId));
        }

        return uniqueId;
    }
}
