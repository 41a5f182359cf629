/*
 * Guice module under the app-control id that binds ApplicationManager to one shared
 * GenericApplicationManager.
 */
package net.quaritor.mobicontrol.appcontrol;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;

@Id("app-control")
public class GenericAppManagerModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ApplicationManager.class).to(GenericApplicationManager.class).in(Singleton.class);
    }
}
