/*
 * Binds the pieces needed for antivirus definitions: one shared DefinitionProcessor, and one
 * AntivirusLicenseActivator served wherever a LicenseActivator is injected with the @Antivirus
 * annotation.
 */
package net.quaritor.mobicontrol.shield.definition;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.shield.activation.LicenseActivator;
import net.quaritor.mobicontrol.shield.antivirus.Antivirus;
import net.quaritor.mobicontrol.shield.antivirus.AntivirusLicenseActivator;

/**
 * Antivirus definitions: the processor and the antivirus licence activator.
 */
@Id("definitions")
public class DefinitionModule extends AbstractModule {

    @Override
    protected void configure() {
        // An injection point without @Antivirus does not use this binding.
        bind(LicenseActivator.class).annotatedWith(Antivirus.class).to(AntivirusLicenseActivator.class).in(Singleton.class);
        bind(DefinitionProcessor.class).in(Singleton.class);
    }
}
