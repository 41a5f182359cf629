package net.quaritor.mobicontrol.packager;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;

/**
 * Binds the package manager which records, installs and uninstalls server packages.
 */
@Id("packager")
public class PackagerModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(SotiPackageManager.class).to(DefaultSotiPackageManager.class).in(Singleton.class);
    }
}
