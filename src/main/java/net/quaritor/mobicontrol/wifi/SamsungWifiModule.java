/*
 * Guice module with id "wifi", limited by its annotations to Samsung devices running the listed
 * MDM levels. It binds WiFiManager to SamsungWifiManager and FeatureProcessor to WiFiProcessor,
 * each as a singleton.
 */
package net.quaritor.mobicontrol.wifi;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleMdm;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.processor.FeatureProcessor;

@CompatibleMdm({Mdm.SAMSUNG_MDM2, Mdm.SAMSUNG_MDM21, Mdm.SAMSUNG_MDM3, Mdm.SAMSUNG_MDM4})
@CompatibleVendor({Vendor.SAMSUNG})
@Id("wifi")
public class SamsungWifiModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(WiFiManager.class).to(SamsungWifiManager.class).in(Singleton.class);
        bind(FeatureProcessor.class).to(WiFiProcessor.class).in(Singleton.class);
    }
}
