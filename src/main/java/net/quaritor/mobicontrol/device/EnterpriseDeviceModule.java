package net.quaritor.mobicontrol.device;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.module.VendorOrPlatformSignatureRequired;

/**
 * Device manager where the platform signature lets the agent reboot the device; the script command
 * "reset" soft and hard resets through it.
 */
@Id("device")
@VendorOrPlatformSignatureRequired
public class EnterpriseDeviceModule extends GenericDeviceModule {

    @Override
    protected void bindDeviceManager() {
        bind(DeviceManager.class).to(EnterpriseDeviceManager.class).in(Singleton.class);
        bind(ResetCommand.class).to(EnterpriseResetCommand.class);
    }
}
