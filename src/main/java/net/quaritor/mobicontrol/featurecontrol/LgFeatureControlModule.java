/*
 * Supplies the LG set of features by overriding addFeatures; the inherited configure binds the
 * processor and passes the set binder to this method. It is marked with the shared feature-control
 * id and the LG vendor.
 */
package net.quaritor.mobicontrol.featurecontrol;

import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.feature.Feature;
import net.quaritor.mobicontrol.featurecontrol.feature.application.LgDisableBrowserFeature;
import net.quaritor.mobicontrol.featurecontrol.feature.application.LgDisableDeviceSettingsFeature;
import net.quaritor.mobicontrol.featurecontrol.feature.application.LgDisableMarketFeature;
import net.quaritor.mobicontrol.featurecontrol.feature.application.LgDisableYouTubeFeature;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * Features of LG MDM: browser, settings, market and YouTube.
 */
@Id("feature-control")
@CompatibleVendor(Vendor.LG)
public class LgFeatureControlModule extends GenericFeatureControlModule {

    @Override
    protected void addFeatures(final Multibinder<Feature> features) {
        // Singleton scope means each LG feature is created once, and DeviceFeatureProcessor gets
        // that same instance on every apply or wipe.
        features.addBinding().to(LgDisableBrowserFeature.class).in(Singleton.class);
        features.addBinding().to(LgDisableDeviceSettingsFeature.class).in(Singleton.class);
        features.addBinding().to(LgDisableMarketFeature.class).in(Singleton.class);
        features.addBinding().to(LgDisableYouTubeFeature.class).in(Singleton.class);
    }
}
