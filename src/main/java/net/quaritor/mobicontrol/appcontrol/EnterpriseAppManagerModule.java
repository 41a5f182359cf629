/*
 * Guice module that binds ApplicationManager to one shared PlusMdmApplicationManager and
 * PackageManagerAdapter to GenericPackageManagerAdapter. No scope is given for the adapter, so a
 * new one is made for each injection.
 */
package net.quaritor.mobicontrol.appcontrol;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.appcontrol.application.ActivityManagerAdapter;
import net.quaritor.mobicontrol.appcontrol.application.GenericPackageManagerAdapter;
import net.quaritor.mobicontrol.appcontrol.application.PackageManagerAdapter;
import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.module.VendorOrPlatformSignatureRequired;

@Id("app-control")
@VendorOrPlatformSignatureRequired
public class EnterpriseAppManagerModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ApplicationManager.class).to(PlusMdmApplicationManager.class).in(Singleton.class);
        bind(PackageManagerAdapter.class).to(GenericPackageManagerAdapter.class);
        // A binding with in() and no to() binds ActivityManagerAdapter to itself, as one shared
        // instance.
        bind(ActivityManagerAdapter.class).in(Singleton.class);

    }
}
