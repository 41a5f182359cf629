/*
 * Guice module base for lockdown: configure first takes the device-specific LockdownManager
 * binding from the subclass hook, then adds the shared singletons, the scheme-to-launcher map and
 * the storage name. The two provided lists are singletons that start empty, so every injection
 * under the same name shares and mutates one list.
 */
package net.quaritor.mobicontrol.lockdown;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.agent.FeatureSection;
import net.quaritor.mobicontrol.lockdown.kiosk.UriLauncher;
import net.quaritor.mobicontrol.lockdown.kiosk.UriLauncherListProvider;

/**
 * Lockdown parts shared by every device: the processor hearing the feature messages, auto-launch,
 * the kiosk launchers and the lists the managers use. Subclasses bind the device's manager.
 */
public abstract class BaseLockdownModule extends AbstractModule {

    @Override
    protected void configure() {
        // Subclasses must bind LockdownManager here; it is an interface, so without a binding
        // Guice cannot inject it.
        bindLockdownManager();
        bind(LockdownProcessor.class).in(Singleton.class);
        bind(AutoLaunchListener.class).in(Singleton.class);
        // The launcher map comes from a provider and no scope is given here.
        bind(new TypeLiteral<Map<String, UriLauncher>>() { }).toProvider(UriLauncherListProvider.class);
        bind(String.class).annotatedWith(Names.named("Template Storage")).toInstance(FeatureSection.LOCKDOWN.getName());
    }

    protected abstract void bindLockdownManager();

    @Provides
    @Singleton
    @Named("Blocked Packages")
    List<String> provideBlockedPackages() {
        return new ArrayList<String>();
    }

    @Provides
    @Singleton
    @Named("allowed Components")
    List<String> provideAllowedComponents() {
        return new ArrayList<String>();
    }
}
