/*
 * Binds the legacy device-control base to policy number 3 and adds no behavior beyond the
 * constructor.
 */
package net.quaritor.mobicontrol.featurecontrol.legacy;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.featurecontrol.DeviceFeatureManager;
import net.quaritor.mobicontrol.featurecontrol.DeviceFeatureSettingsStorage;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Disables Market access.
 */
public class LegacyMarketDeviceControlFeature extends LegacyDeviceControlFeature {
    @Inject
    public LegacyMarketDeviceControlFeature(final DeviceFeatureManager deviceFeatureManager,
                                            final DeviceFeatureSettingsStorage deviceFeatureSettingsStorage,
                                            final Logger logger) {
        // The 3 is handed to the base as this feature's policy identifier; everything else is
        // inherited unchanged.
        super(deviceFeatureManager, deviceFeatureSettingsStorage, 3, logger);
    }
}
