/*
 * Configures feature control for Samsung MDM 1. Besides the inherited processor and feature set,
 * it binds the DeviceFeatureManager that the legacy features depend on. The manager binding sits
 * in an overridable hook, so later MDM modules can swap the implementation and keep configure and
 * the feature list.
 */
package net.quaritor.mobicontrol.featurecontrol;

import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.feature.Feature;
import net.quaritor.mobicontrol.featurecontrol.feature.application.DisableVoiceDialerFeature;
import net.quaritor.mobicontrol.featurecontrol.legacy.LegacyMarketDeviceControlFeature;
import net.quaritor.mobicontrol.featurecontrol.legacy.LegacyMicrophoneDeviceControlFeature;
import net.quaritor.mobicontrol.module.CompatibleMdm;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * Features of Samsung MDM 1: market, microphone and voice dialer.
 */
@Id("feature-control")
@CompatibleMdm(Mdm.SAMSUNG_MDM1)
@CompatibleVendor(Vendor.SAMSUNG)
public class SamsungMdmV1FeatureControlModule extends GenericFeatureControlModule {

    @Override
    protected void configure() {
        // The generic configure runs first; it binds the processor and calls the overridden
        // addFeatures.
        super.configure();
        bindDeviceFeatureManager();
    }

    /**
     * Subclasses override this hook rather than configure, because Guice rejects a second binding
     * of DeviceFeatureManager in the same injector.
     */
    protected void bindDeviceFeatureManager() {
        bind(DeviceFeatureManager.class).to(MdmV1DeviceFeatureManager.class).in(Singleton.class);
    }

    @Override
    protected void addFeatures(final Multibinder<Feature> features) {
        features.addBinding().to(LegacyMarketDeviceControlFeature.class).in(Singleton.class);
        features.addBinding().to(LegacyMicrophoneDeviceControlFeature.class).in(Singleton.class);
        features.addBinding().to(DisableVoiceDialerFeature.class).in(Singleton.class);
    }
}
