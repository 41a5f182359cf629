package net.quaritor.mobicontrol.webclips;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;

/**
 * Web clips: the processor and the listener that runs it on the feature messages.
 */
@Id("webclips")
public class WebClipModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(WebClipProcessor.class).in(Singleton.class);
        bind(WebClipFeatureListener.class).in(Singleton.class);
    }
}
