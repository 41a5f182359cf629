/*
 * Adds the installer's script commands to the shared name-to-command map built by
 * BaseScriptModule, on top of the commands the superclass binds, each name mapped to a single
 * shared instance.
 */
package net.quaritor.mobicontrol.script;

import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import net.quaritor.mobicontrol.appcontrol.command.GenericUninstallCommand;
import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.script.command.InstallerInstallCommand;
import net.quaritor.mobicontrol.script.command.UpgradeInformationCommand;

/**
 * Binds commands for installer.
 */
@Id(value = "script")
public class InstallerScriptCommandsModule extends BaseScriptModule {

    @Override
    protected void configureCommands(final MapBinder<String, ScriptCommand> binder) {
        // Keeps the base commands; a name bound twice in a MapBinder makes injector creation fail
        // unless duplicates are permitted.
        super.configureCommands(binder);
        binder.addBinding("install").to(InstallerInstallCommand.class).in(Singleton.class);
        binder.addBinding("uninstall").to(GenericUninstallCommand.class).in(Singleton.class);

        binder.addBinding("__upgradeinfo").to(UpgradeInformationCommand.class).in(Singleton.class);
    }

}
