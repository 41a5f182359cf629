package net.quaritor.mobicontrol.lockdown;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.module.VendorOrPlatformSignatureRequired;

/**
 * Lockdown where an MDM or the platform signature lets the agent disable the other launchers.
 */
@Id("lockdown")
@VendorOrPlatformSignatureRequired
public class EnterpriseLockdownModule extends BaseLockdownModule {

    @Override
    protected void bindLockdownManager() {
        bind(LockdownManager.class).to(EnterpriseLockdownManager.class).in(Singleton.class);
    }
}
