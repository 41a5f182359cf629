/*
 * Keeps the device's TLS certificate security level for Wi-Fi in line with a stored integer
 * setting through the enterprise WifiPolicy. apply reads the current level from the policy and the
 * stored value, with 0 as the fallback, and writes only when the two differ. 0 is also the reset
 * value: wipe writes it, and a wipe is reported as needed whenever the current level is anything
 * else.
 */
package net.quaritor.mobicontrol.featurecontrol.feature.network;

import android.app.enterprise.WifiPolicy;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.feature.BaseFeature;
import net.quaritor.mobicontrol.feature.FeatureException;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;

/**
 * MinimumCertificateSecurityLevelFeature sets the minimum TLS certificate security level.
 */
public class MinimumCertificateSecurityLevelFeature extends BaseFeature {

    private static final String DEVICE_FEATURE_SECTION = "DeviceFeature";
    public static final String SECTION_KEY = "MinimumCertificateSecurityLevel";
    /**
     * Stored under the DeviceFeature section with the same key text that getName returns, so the
     * feature name and the setting it reads stay in step.
     */
    private static final StorageKey DB_NAME = new StorageKey(DEVICE_FEATURE_SECTION, "MinimumCertificateSecurityLevel");
    private final SettingsStorage settingsStorage;
    private final WifiPolicy wifiPolicy;

    @Inject
    MinimumCertificateSecurityLevelFeature(final SettingsStorage settingsStorage, final WifiPolicy wifiPolicy) {
        this.settingsStorage = settingsStorage;
        this.wifiPolicy = wifiPolicy;
    }

    protected int getFeatureState() {
        return wifiPolicy.getTlsCertificateSecurityLevel();
    }

    protected void setFeatureState(final int expectedState) {
        wifiPolicy.setTlsCertificateSecurityLevel(expectedState);
    }

    @Override
    public String getName() {
        return SECTION_KEY;
    }

    @Override
    protected void apply() throws FeatureException {
        final int currentMinimumSecurityLevel = getFeatureState();
        final int newMinimumSecurityLevel = settingsStorage.getValue(DB_NAME).getInteger(0);

        // Equal levels skip the write, so repeated applies with an unchanged setting make no
        // policy calls beyond the read.
        if (currentMinimumSecurityLevel != newMinimumSecurityLevel) {
            setFeatureState(newMinimumSecurityLevel);
        }
    }

    @Override
    protected boolean isWipeNeeded() {
        // Any nonzero level, including one set by hand on the device, counts as left over from
        // this feature and triggers a wipe.
        return getFeatureState() != 0;
    }

    @Override
    protected void wipe() throws FeatureException {
        setFeatureState(0);
    }
}
