package net.quaritor.ssl;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;

/**
 * Guice module that configures ssl components.
 * Installer mode specific.
 */
@Id("ssl-module")
public class InstallerSslModule extends BaseSslModule {
    /**
     * Adds the root certificate listener, as one shared instance, on top of the base SSL bindings.
     */
    @Override
    protected void configure() {
        super.configure();
        bind(RootCertArriveListener.class).in(Singleton.class);
    }
}
