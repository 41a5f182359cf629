/*
 * Feature module with id "wifi", limited to LG devices, that binds WiFiManager to LgWifiManager
 * and FeatureProcessor to WiFiProcessor, each as a singleton.
 */
package net.quaritor.mobicontrol.wifi;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.processor.FeatureProcessor;

@CompatibleVendor({Vendor.LG})
@Id("wifi")
public class LgWifiModule extends FeatureModule {
    @Override
    protected void configure() {
        bind(WiFiManager.class).to(LgWifiManager.class).in(Singleton.class);
        bind(FeatureProcessor.class).to(WiFiProcessor.class).in(Singleton.class);
    }
}
