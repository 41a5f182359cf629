package net.quaritor.mobicontrol.bootstrap;

import com.google.inject.Injector;

/**
 * Told once the application's injector has been built.
 */
public interface InjectorCallback {

    void onInjector(Injector injector);
}
