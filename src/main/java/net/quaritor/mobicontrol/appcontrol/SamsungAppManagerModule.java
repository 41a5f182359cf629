/*
 * Guice module for the vendor-specific "app-control" id that binds ApplicationManager and
 * EnterpriseDeviceManager to their MDM API 1 implementations as singletons.
 * MdmV1ApplicationManager is injected with an EnterpriseDeviceManager, so the second binding
 * supplies it.
 */
package net.quaritor.mobicontrol.appcontrol;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.android.mdm.facade.EnterpriseDeviceManager;
import net.quaritor.mobicontrol.android.mdm.facade.v1.MdmV1EnterpriseDeviceManager;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

@CompatibleVendor(Vendor.SAMSUNG)
@Id("app-control")
public class SamsungAppManagerModule extends AbstractModule {

    @Override
    protected void configure() {
        // Default Samsung implementation for EnterpriseDeviceManager and ApplicationManager
        bind(ApplicationManager.class).to(MdmV1ApplicationManager.class).in(Singleton.class);
        // Singleton scope gives the application manager and every other consumer of
        // EnterpriseDeviceManager the same instance within one injector.
        bind(EnterpriseDeviceManager.class).to(MdmV1EnterpriseDeviceManager.class).in(Singleton.class);
    }

}
