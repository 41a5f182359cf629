package net.quaritor.mobicontrol.lockdown;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleMdm;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * Lockdown on Samsung MDM 3 and later, which also hides the task manager through kiosk mode.
 */
@Id("lockdown")
@CompatibleMdm({Mdm.SAMSUNG_MDM3, Mdm.SAMSUNG_MDM4})
@CompatibleVendor(Vendor.SAMSUNG)
public class SamsungMdm3LockdownModule extends BaseLockdownModule {

    @Override
    protected void bindLockdownManager() {
        bind(LockdownManager.class).to(SamsungMdm3LockdownManager.class).in(Singleton.class);
    }
}
