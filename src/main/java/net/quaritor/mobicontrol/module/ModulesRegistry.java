/*
 * Collects module classes under the configuration that ModuleConfigurationReader derives from
 * their annotations. It refuses a second class whose configuration equals one already registered.
 * The result is exposed as a read-only map in registration order.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The module classes an application may use, keyed by their {@link ModuleConfiguration}.
 */
public class ModulesRegistry {
    private final ModuleConfigurationReader reader;
    /**
     * A LinkedHashMap, so getRegistry iterates modules in the order add was called.
     */
    private final Map<ModuleConfiguration, Class<? extends AbstractModule>> registry =
            new LinkedHashMap<ModuleConfiguration, Class<? extends AbstractModule>>();

    public ModulesRegistry(ModuleConfigurationReader reader) {
        this.reader = reader;
    }

    /**
     * @throws IllegalArgumentException if another registered module has the same id and constraints
     */
    public void add(Class<? extends AbstractModule> moduleClass) {
        final ModuleConfiguration configuration = reader.read(moduleClass);
        final Class<? extends AbstractModule> previous = registry.get(configuration);
        // On a clash the registry is left unchanged: the first class stays and the second is
        // rejected.
        if (previous != null) {
            throw new IllegalArgumentException(String.format("%s and %s are both registered as %s",
                    previous.getName(), moduleClass.getName(), configuration));
        }
        registry.put(configuration, moduleClass);
    }

    public Map<ModuleConfiguration, Class<? extends AbstractModule>> getRegistry() {
        // A read-only view over the live map, so classes added later show through it.
        return Collections.unmodifiableMap(registry);
    }
}
