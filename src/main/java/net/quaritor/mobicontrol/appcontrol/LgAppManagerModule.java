/*
 * Guice module under the app-control id, marked with CompatibleVendor(Vendor.LG), that binds
 * ApplicationManager to one shared LgMdmApplicationManager.
 */
package net.quaritor.mobicontrol.appcontrol;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

@CompatibleVendor(Vendor.LG)
@Id("app-control")
public class LgAppManagerModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ApplicationManager.class).to(LgMdmApplicationManager.class).in(Singleton.class);
    }
}
