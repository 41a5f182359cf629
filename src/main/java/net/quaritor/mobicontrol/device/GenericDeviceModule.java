package net.quaritor.mobicontrol.device;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;

/**
 * Device reset, wipe and screen lock on a device without an MDM.
 */
@Id("device")
public class GenericDeviceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(DeviceWipeManager.class).to(DevicePolicyWipeManager.class).in(Singleton.class);
        bindDeviceManager();
    }

    protected void bindDeviceManager() {
        bind(DeviceManager.class).to(GenericDeviceManager.class).in(Singleton.class);
    }
}
