/*
 * Guice setup for script execution. Commands are collected into a map from command name to
 * ScriptCommand, and CommandExecutor receives that map. Subclasses add agent-specific commands by
 * overriding configureCommands.
 */
package net.quaritor.mobicontrol.script;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import net.quaritor.mobicontrol.auth.command.ResetPasswordCommand;
import net.quaritor.mobicontrol.device.ResetCommand;
import net.quaritor.mobicontrol.script.command.AgentWipeCommand;
import net.quaritor.mobicontrol.script.command.ConnectCommand;
import net.quaritor.mobicontrol.script.command.DeviceAdminCommand;
import net.quaritor.mobicontrol.script.command.DisableUnenrollCommand;
import net.quaritor.mobicontrol.script.command.InstallPackageCommand;
import net.quaritor.mobicontrol.script.command.MessageBoxCommand;

/**
 * Binds the script command map (key = command name) and the script file executor.
 */
public abstract class BaseScriptModule extends AbstractModule {

    @Override
    protected void configure() {
        // A subclass override that does not call super drops the common commands below. If two
        // bindings share a name, Guice rejects the key when the injector is built.
        configureCommands(MapBinder.newMapBinder(binder(), String.class, ScriptCommand.class));
        // Injection points annotated with @ScriptFile receive a ScriptFileExecutor. It runs files
        // through the parser and this command map.
        bind(ScriptFileExecutor.class).annotatedWith(ScriptFile.class).to(ScriptFileExecutor.class);
    }

    /**
     * Binds the commands common to all agents.
     */
    protected void configureCommands(final MapBinder<String, ScriptCommand> binder) {
        // CommandExecutor lower-cases a name before the lookup, so a key is reachable only if it
        // is lower case. Each command is a singleton, and every script run shares that one
        // instance.
        binder.addBinding(ConnectCommand.NAME).to(ConnectCommand.class).in(Singleton.class);
        binder.addBinding(DeviceAdminCommand.NAME).to(DeviceAdminCommand.class).in(Singleton.class);
        binder.addBinding(MessageBoxCommand.NAME).to(MessageBoxCommand.class).in(Singleton.class);
        binder.addBinding(ResetPasswordCommand.NAME).to(ResetPasswordCommand.class).in(Singleton.class);
        binder.addBinding(ResetCommand.NAME).to(ResetCommand.class).in(Singleton.class);
        binder.addBinding(AgentWipeCommand.NAME).to(AgentWipeCommand.class).in(Singleton.class);
        binder.addBinding(DisableUnenrollCommand.NAME).to(DisableUnenrollCommand.class).in(Singleton.class);
        binder.addBinding(InstallPackageCommand.NAME).to(InstallPackageCommand.class).in(Singleton.class);
    }
}
