/*
 * Extends the generic feature-control module by adding four features to the Feature set binding,
 * while the processor binding comes from the inherited configure. It carries the same id as the
 * other feature-control modules and is marked as requiring a vendor or platform signature.
 */
package net.quaritor.mobicontrol.featurecontrol;

import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import net.quaritor.mobicontrol.feature.Feature;
import net.quaritor.mobicontrol.featurecontrol.feature.application.Enterprise30DisableBackgroundDataFeature;
import net.quaritor.mobicontrol.featurecontrol.feature.storage.Enterprise22DisableSdCardAccessFeature;
import net.quaritor.mobicontrol.featurecontrol.feature.storage.Enterprise22DisableUSBMassStorageFeature;
import net.quaritor.mobicontrol.featurecontrol.feature.wifi.Enterprise22MinimumWifiSecurityFeature;
import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.module.VendorOrPlatformSignatureRequired;

/**
 * Features the platform signature allows: SD card, USB mass storage, background data and minimum
 * Wi-Fi security.
 */
@Id("feature-control")
@VendorOrPlatformSignatureRequired
public class EnterpriseFeatureControlModule extends GenericFeatureControlModule {

    @Override
    protected void addFeatures(final Multibinder<Feature> features) {
        // Each feature is a singleton, so the processor and any other injection point share one
        // instance of each feature.
        features.addBinding().to(Enterprise22DisableSdCardAccessFeature.class).in(Singleton.class);
        features.addBinding().to(Enterprise22DisableUSBMassStorageFeature.class).in(Singleton.class);
        features.addBinding().to(Enterprise30DisableBackgroundDataFeature.class).in(Singleton.class);
        features.addBinding().to(Enterprise22MinimumWifiSecurityFeature.class).in(Singleton.class);
    }
}
