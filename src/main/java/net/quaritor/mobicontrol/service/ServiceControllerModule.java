package net.quaritor.mobicontrol.service;

import com.google.inject.AbstractModule;

/**
 * Hands the service commands sent on the message bus to the agent service.
 */
public class ServiceControllerModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ServiceController.class).asEagerSingleton();
    }
}
