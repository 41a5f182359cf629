/*
 * Extends the base communication module by adding one installer-specific message handler on top of
 * the inherited bindings.
 */
package net.quaritor.mobicontrol;

import com.google.inject.Singleton;

import net.quaritor.comm.communication.module.BaseCommunicationModule;
import net.quaritor.comm.handlers.InstallerDeviceConfigHandler;
import net.quaritor.mobicontrol.module.Id;

@Id("comm")
public class InstallerCommunicationModule extends BaseCommunicationModule {

    @Override
    protected void configureMessageHandlers() {
        super.configureMessageHandlers();
        // Maps key 23 in the inherited map binder to InstallerDeviceConfigHandler, with one shared
        // instance. A second binding for the same key would clash at injector creation.
        mapBinderConfigureMessageHandlers.addBinding(23).to(InstallerDeviceConfigHandler.class)
                .in(Singleton.class);
    }

    @Override
    protected void configureMessages() {
        // Adds nothing beyond the base messages; the same holds for configureMessageProviders
        // below.
        super.configureMessages();
    }

    @Override
    protected void configureMessageProviders() {
        super.configureMessageProviders();
    }

}
