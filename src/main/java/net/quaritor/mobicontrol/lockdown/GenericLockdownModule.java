package net.quaritor.mobicontrol.lockdown;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;

/**
 * Lockdown on a device without an MDM: other launchers are blocked.
 */
@Id("lockdown")
public class GenericLockdownModule extends BaseLockdownModule {

    @Override
    protected void bindLockdownManager() {
        bind(LockdownManager.class).to(GenericLockdownManager.class).in(Singleton.class);
    }
}
