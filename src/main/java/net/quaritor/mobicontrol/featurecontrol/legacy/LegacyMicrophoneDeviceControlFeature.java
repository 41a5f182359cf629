/*
 * Legacy device-control feature bound to policy number 2. It replaces the base's disabled check
 * with a boolean flag read from general settings storage, so the outcome depends only on that
 * stored flag.
 */
package net.quaritor.mobicontrol.featurecontrol.legacy;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.featurecontrol.DeviceFeatureManager;
import net.quaritor.mobicontrol.featurecontrol.DeviceFeatureSettingsStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Disables microphone.
 */
public class LegacyMicrophoneDeviceControlFeature extends LegacyDeviceControlFeature {
    private final SettingsStorage settingsStorage;

    /**
     * Boolean flag in the "DeviceFeature" group that this class reads as its disabled state.
     */
    private static final StorageKey FEATURE_DISABLE_MICROPHONE = new StorageKey("DeviceFeature", "DisableMicrophone");

    @Inject
    public LegacyMicrophoneDeviceControlFeature(final DeviceFeatureManager deviceFeatureManager,
                                                final DeviceFeatureSettingsStorage deviceFeatureSettingsStorage,
                                                final SettingsStorage settingsStorage,
                                                final Logger logger) {
        super(deviceFeatureManager, deviceFeatureSettingsStorage, 2, logger);
        Assert.notNull(settingsStorage, "settingsStorage parameter can't be null.");

        this.settingsStorage = settingsStorage;
    }

    @Override
    protected boolean isFeatureSettingsDisabled(final int policyId) {
        // The policyId argument is ignored; the result is the stored flag, with false used as the
        // fallback value.
        return settingsStorage.getValue(FEATURE_DISABLE_MICROPHONE).getBoolean(false);
    }
}
