/*
 * Keeps the device's minimum Wi-Fi security level in line with a stored integer setting through
 * the enterprise WifiPolicy. apply compares the current level with the stored value, with 0 as the
 * fallback, and writes only on a mismatch. setFeatureState does not fail outright when the device
 * rejects a level; it tries each higher level in turn up to 7 and keeps the first one accepted.
 * wipe resets to 0 through the same search.
 */
package net.quaritor.mobicontrol.featurecontrol.feature.network;

import android.app.enterprise.WifiPolicy;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.feature.BaseFeature;
import net.quaritor.mobicontrol.feature.FeatureException;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;

/**
 * MinimumWifiSecurityLevelFeature sets the minimum required Wi-Fi security level.
 */
public class MinimumWifiSecurityLevelFeature extends BaseFeature {
    private static final String DEVICE_FEATURE_SECTION = "DeviceFeature";
    private static final String DB_NAME = "MinimumWifiSecurityLevel";
    private static final StorageKey STORAGE_KEY = new StorageKey(DEVICE_FEATURE_SECTION, DB_NAME);
    /**
     * Top of the upward search in setFeatureState; if even this level is rejected, a
     * FeatureException is thrown.
     */
    private static final int HIGHEST_SUPPORTED_SECURITY_LEVEL = 7;
    private final SettingsStorage settingsStorage;
    private final WifiPolicy wifiPolicy;

    @Inject
    protected MinimumWifiSecurityLevelFeature(final SettingsStorage settingsStorage, final WifiPolicy wifiPolicy) {
        this.settingsStorage = settingsStorage;
        this.wifiPolicy = wifiPolicy;
    }

    protected int getFeatureState() {
        return wifiPolicy.getMinimumRequiredSecurity();
    }

    protected void setFeatureState(final int minimumRequiredSecurity) throws FeatureException {
        // WifiPolicy.setMinimumRequiredSecurity returns false if the level is not supported by the device.
        // In this case the next higher level is tried, up to the highest supported security level.
        boolean isSecurityLevelSupported = false;
        // Example: a request of 5 on a device that rejects 5 and 6 but accepts 7 leaves the policy
        // at 7, with no error.
        int wifiSecurityLevel = minimumRequiredSecurity;

        while (!isSecurityLevelSupported) {
            isSecurityLevelSupported = wifiPolicy.setMinimumRequiredSecurity(wifiSecurityLevel);

            if (!isSecurityLevelSupported && wifiSecurityLevel == HIGHEST_SUPPORTED_SECURITY_LEVEL) {
                throw new FeatureException("Unable to apply MinimumWifiSecurityLevel, no matching or higher security levels are supported for this device");
            }
            // This also runs after a level is accepted, but only the local copy changes and the
            // loop then exits.
            wifiSecurityLevel++;
        }
    }

    @Override
    public String getName() {
        return DB_NAME;
    }

    @Override
    protected void apply() throws FeatureException {
        final int currentMinimumSecurityLevel = getFeatureState();
        final int newMinimumSecurityLevel = settingsStorage.getValue(STORAGE_KEY).getInteger(0);

        // When the search settled on a higher level than the stored one, current and stored differ
        // again, so every later apply repeats the search.
        if (currentMinimumSecurityLevel != newMinimumSecurityLevel) {
            setFeatureState(newMinimumSecurityLevel);
        }
    }

    @Override
    protected boolean isWipeNeeded() {
        return getFeatureState() != 0;
    }

    @Override
    protected void wipe() throws FeatureException {
        // This goes through the same upward search, so on a device that rejects 0 a higher level
        // is set and isWipeNeeded keeps returning true.
        setFeatureState(0);
    }
}
