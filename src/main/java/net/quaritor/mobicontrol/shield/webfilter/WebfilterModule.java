/*
 * Binds one shared WebfilterProcessor, and one SecureWebLicenseActivator served wherever a
 * LicenseActivator is injected with the @Webfilter annotation.
 */
package net.quaritor.mobicontrol.shield.webfilter;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.shield.activation.LicenseActivator;

/**
 * Web filter: the processor and its licence activator.
 */
@Id("webfilter")
public class WebfilterModule extends AbstractModule {

    @Override
    protected void configure() {
        // LicenseActivator injections without the annotation do not reach this binding.
        bind(LicenseActivator.class).annotatedWith(Webfilter.class).to(SecureWebLicenseActivator.class).in(Singleton.class);
        bind(WebfilterProcessor.class).in(Singleton.class);
    }
}
