/*
 * Guice module for LG devices that keeps the parent's wipe-manager binding and replaces only the
 * device manager with an LG-specific singleton.
 */
package net.quaritor.mobicontrol.device;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * Device manager of LG devices.
 */
@Id("device")
@CompatibleVendor(Vendor.LG)
public class LgDeviceModule extends GenericDeviceModule {

    @Override
    protected void bindDeviceManager() {
        bind(DeviceManager.class).to(LgDeviceManager.class).in(Singleton.class);
    }
}
