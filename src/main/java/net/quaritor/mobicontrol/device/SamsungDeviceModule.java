/*
 * Guice module for Samsung devices that reuses the parent configure, and so its wipe-manager
 * binding, and binds the device manager to a singleton MdmV1DeviceManager.
 */
package net.quaritor.mobicontrol.device;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * Device manager of Samsung devices, through the Samsung MDM.
 */
@Id("device")
@CompatibleVendor(Vendor.SAMSUNG)
public class SamsungDeviceModule extends GenericDeviceModule {

    @Override
    protected void bindDeviceManager() {
        bind(DeviceManager.class).to(MdmV1DeviceManager.class).in(Singleton.class);
    }
}
