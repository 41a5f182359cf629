/*
 * Binds the configuration listener as a singleton, so the injector builds one instance to answer
 * each configuration-ready message.
 */
package net.quaritor.mobicontrol.processor;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;

/**
 * Applies the features when the server's configuration arrives.
 */
@Id("feature-processor")
public class FeatureProcessorModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(FeatureConfigurationListener.class).in(Singleton.class);
    }
}
