package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.api.ApiConfiguration;

/**
 * Picks, for every module {@link Id}, the one registered module that fits an API configuration:
 * among the compatible modules the most narrowly constrained wins, so a vendor or MDM specific
 * module beats a generic one. Ids with no compatible module are left out.
 */
public final class GuiceChef {
    private final Map<ModuleConfiguration, Class<? extends AbstractModule>> registry;

    private GuiceChef(Map<ModuleConfiguration, Class<? extends AbstractModule>> registry) {
        this.registry = registry;
    }

    public static GuiceChef from(Map<ModuleConfiguration, Class<? extends AbstractModule>> registry) {
        return new GuiceChef(registry);
    }

    /**
     * @throws IllegalStateException if two compatible modules of one id are equally constrained
     */
    public GuiceRecipe findRecipeFor(ApiConfiguration configuration) {
        final Map<String, ModuleConfiguration> chosen = new LinkedHashMap<String, ModuleConfiguration>();
        final Map<String, ModuleConfiguration> tied = new LinkedHashMap<String, ModuleConfiguration>();

        for (ModuleConfiguration candidate : registry.keySet()) {
            if (!candidate.isCompatibleWith(configuration)) {
                continue;
            }
            final ModuleConfiguration current = chosen.get(candidate.getId());
            if (current == null || candidate.getSpecificity() > current.getSpecificity()) {
                chosen.put(candidate.getId(), candidate);
                tied.remove(candidate.getId());
            } else if (candidate.getSpecificity() == current.getSpecificity()) {
                tied.put(candidate.getId(), candidate);
            }
        }
        for (Map.Entry<String, ModuleConfiguration> tie : tied.entrySet()) {
            final ModuleConfiguration current = chosen.get(tie.getKey());
            throw new IllegalStateException(String.format("Both %s and %s fit %s for id %s",
                    registry.get(current).getName(), registry.get(tie.getValue()).getName(), configuration,
                    tie.getKey()));
        }

        final List<Class<? extends AbstractModule>> modules = new ArrayList<Class<? extends AbstractModule>>();
        for (ModuleConfiguration moduleConfiguration : chosen.values()) {
            modules.add(registry.get(moduleConfiguration));
        }
        return new GuiceRecipe(modules);
    }
}
