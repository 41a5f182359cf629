package net.quaritor.mobicontrol.appcontrol;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.module.VendorOrPlatformSignatureRequired;
import net.quaritor.mobicontrol.processor.FeatureProcessor;

/**
 * Program control (black/white list) and the uninstall lock, where an MDM or the platform
 * signature lets the agent enable and disable applications. Both listen on the bus.
 */
@Id("program-control")
@VendorOrPlatformSignatureRequired
public class ProgramControlModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(FeatureProcessor.class).annotatedWith(Blacklist.class).to(BlackListProcessor.class);
        bind(FeatureProcessor.class).annotatedWith(Whitelist.class).to(WhiteListProcessor.class);
        bind(EnterpriseProgramControlProcessor.class).in(Singleton.class);
        bind(UninstallationLockHandler.class).in(Singleton.class);
    }
}
