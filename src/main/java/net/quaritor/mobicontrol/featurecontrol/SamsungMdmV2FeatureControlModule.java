/*
 * Builds on the MDM 1 module for MDM 2 and 2.1 devices. It swaps in the version 2 feature manager
 * through the binding hook and adds two security-level features to the three it inherits.
 */
package net.quaritor.mobicontrol.featurecontrol;

import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.feature.Feature;
import net.quaritor.mobicontrol.featurecontrol.feature.network.MinimumCertificateSecurityLevelFeature;
import net.quaritor.mobicontrol.featurecontrol.feature.network.MinimumWifiSecurityLevelFeature;
import net.quaritor.mobicontrol.module.CompatibleMdm;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * Features of Samsung MDM 2 and 2.1: those of MDM 1 plus the Wi-Fi and certificate security
 * levels.
 */
@Id("feature-control")
@CompatibleMdm({Mdm.SAMSUNG_MDM2, Mdm.SAMSUNG_MDM21})
@CompatibleVendor(Vendor.SAMSUNG)
public class SamsungMdmV2FeatureControlModule extends SamsungMdmV1FeatureControlModule {

    @Override
    protected void bindDeviceFeatureManager() {
        bind(DeviceFeatureManager.class).to(MdmV2DeviceFeatureManager.class).in(Singleton.class);
    }

    @Override
    protected void addFeatures(final Multibinder<Feature> features) {
        // Calling super keeps the market, microphone and voice dialer features; without this call
        // only the two security-level features would be bound.
        super.addFeatures(features);
        features.addBinding().to(MinimumCertificateSecurityLevelFeature.class).in(Singleton.class);
        features.addBinding().to(MinimumWifiSecurityLevelFeature.class).in(Singleton.class);
    }
}
