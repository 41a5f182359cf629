/*
 * A Guice module that binds AgentConfigurationManager to the one instance given to its
 * constructor, so every injection of that type gets this same object.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;

import net.quaritor.mobicontrol.api.AgentConfigurationManager;

/**
 * Binds the {@link AgentConfigurationManager} that chose the active API configuration.
 */
public class SupportedApiManagerModule extends AbstractModule {
    private final AgentConfigurationManager agentConfigurationManager;

    public SupportedApiManagerModule(AgentConfigurationManager agentConfigurationManager) {
        this.agentConfigurationManager = agentConfigurationManager;
    }

    @Override
    protected void configure() {
        // toInstance hands out the given object rather than letting Guice construct one.
        bind(AgentConfigurationManager.class).toInstance(agentConfigurationManager);
    }
}
