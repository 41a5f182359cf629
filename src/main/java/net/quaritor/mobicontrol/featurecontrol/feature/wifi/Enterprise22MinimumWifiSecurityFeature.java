/*
 * Enforces a minimum Wi-Fi security level that is read from settings storage and cached in memory.
 * apply() loads the stored integer and updates the cache. While the level is above 0 it registers
 * receivers for supplicant-state and access-point-state broadcasts; otherwise it unregisters them.
 * onCheckWifiProfilesPolicyConflict takes the active connection and removes it when its SSID is
 * not in the managed list and its security mode is below the cached level. It then logs the
 * removal and shows a toast. wipe() resets the cache to 0. Both apply() and wipe() do nothing when
 * no WifiManager is available.
 */
package net.quaritor.mobicontrol.featurecontrol.feature.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.feature.FeatureException;
import net.quaritor.mobicontrol.feature.FeatureToaster;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.wifi.BaseWifiConfigurationHelper;
import net.quaritor.mobicontrol.wifi.WifiSettingsStorage;

public class Enterprise22MinimumWifiSecurityFeature extends BaseWifiProfilesFeature {
    private static final String TAG = "Enterprise22MinimumWifiSecurityFeature";

    private static final String MINIMUM_WIFI_SECURITY_LEVEL = "MinimumWifiSecurityLevel";
    /**
     * Setting that holds the required level; apply() reads it with getInteger(0), so 0 is the
     * fallback value.
     */
    private static final StorageKey STORAGE_KEY = new StorageKey("DeviceFeature", MINIMUM_WIFI_SECURITY_LEVEL);

    /**
     * Cached required level, where 0 means no restriction; it starts at 0, so the feature is
     * inactive until apply() runs.
     */
    private int minimumRequiredSecurity;

    @Inject
    public Enterprise22MinimumWifiSecurityFeature(final Context context,
                                                  final WifiSettingsStorage wifiSettingsStorage,
                                                  final SettingsStorage settingsStorage,
                                                  final FeatureToaster toaster,
                                                  final Logger logger) {
        // The feature name is also passed to the base as the setting name.
        super(context, null, wifiSettingsStorage, null, settingsStorage, MINIMUM_WIFI_SECURITY_LEVEL, toaster, logger);

        Assert.notNull(wifiSettingsStorage, "wifiSettingsStorage parameter can't be null.");

        minimumRequiredSecurity = 0;
    }

    @Override
    public String getName() {
        return MINIMUM_WIFI_SECURITY_LEVEL;
    }

    @Override
    public boolean getFeatureState() {
        // Any positive level counts as active: a stored 2 gives true, while 0 or a negative value
        // gives false.
        return getIntFeatureState() > 0;
    }

    @Override
    public String getToastMessage() {
        return getContext().getString(R.string.str_toast_enforce_wifi_min_security);
    }

    /**
     * Returns the minimum required Wi-Fi security level; 0 means no restriction.
     */
    private int getIntFeatureState() {
        return minimumRequiredSecurity;
    }

    private void setIntFeatureState(final int minimumRequiredSecurity) {
        // The field is written and logged only on an actual change, so repeated apply() calls with
        // the same stored value produce no debug line.
        if (this.minimumRequiredSecurity != minimumRequiredSecurity) {
            this.minimumRequiredSecurity = minimumRequiredSecurity;
            getLogger().debug("[%s] Minimum Wi-Fi security level updated to %s", TAG, minimumRequiredSecurity);
        }
    }

    @Override
    protected void apply() throws FeatureException {
        if (getWifiManager() != null) {
            int currentMinimumSecurityLevel = getIntFeatureState();
            int newMinimumSecurityLevel = getSettingsStorage().getValue(STORAGE_KEY).getInteger(0);

            getLogger().debug("[DFC] [%s] [apply] - current security=%s, required security=%s"
                    , TAG, currentMinimumSecurityLevel, newMinimumSecurityLevel);

            if (currentMinimumSecurityLevel != newMinimumSecurityLevel) {
                setIntFeatureState(newMinimumSecurityLevel);
            }

            // Receiver registration follows the current level on every apply(), not only when the
            // level has just changed.
            if (getFeatureState()) {
                registerContextReceiver("android.net.wifi.supplicant.STATE_CHANGE");
                registerContextReceiver("android.net.wifi.WIFI_AP_STATE_CHANGED");
            } else {
                unregisterContextReceiver();
            }
        }
    }

    @Override
    protected void wipe() throws FeatureException {
        if (getWifiManager() != null) {
            getLogger().info("[DFC] wiping " + getName() + " to 0");
            // Only the in-memory level is reset here; the stored setting under STORAGE_KEY is left
            // as it is.
            setIntFeatureState(0);
        }
    }

    @Override
    protected boolean isWipeNeeded() {
        return getIntFeatureState() != 0;
    }

    @Override
    protected void onCheckWifiProfilesPolicyConflict(final WifiInfo activeWifiInfo) {
        if (BaseWifiConfigurationHelper.isValidWifiInfo(activeWifiInfo)) {
            // The managed list is refreshed before the membership check, so networks in that list
            // are never removed by this policy.
            prepareManagedSSIDList();
            if (!isWifiSSIDInManagedList(activeWifiInfo.getSSID())) {
                final WifiConfiguration wifiConfiguration = BaseWifiConfigurationHelper.findWifiConfiguration(activeWifiInfo.getNetworkId(), getWifiManager().getConfiguredNetworks());
                if (wifiConfiguration != null) {
                    // The comparison is strictly less-than: with a required level of 2, a network
                    // whose mode is 1 is removed, while one whose mode is 2 stays.
                    if (BaseWifiConfigurationHelper.getWifiSecurity(wifiConfiguration).getMode() < getIntFeatureState()) {
                        removeNetworkBySSID(activeWifiInfo.getSSID());
                        getLogger().info("[%s] --> Server policies restrict the use of Wi-Fi profile {SSID=%s} not meeting the required security level %s",
                                TAG, activeWifiInfo.getSSID(), getIntFeatureState());
                        getToaster().showRestrictionMessage(getToastMessage());
                    }
                } else {
                    // When no configured network matches the active network id, nothing is removed
                    // and only a warning is logged.
                    getLogger().warn("[%s] *** No configuration match found to delete {SSID=%s}", TAG, activeWifiInfo.getSSID());
                }
            }
        }
    }
}
