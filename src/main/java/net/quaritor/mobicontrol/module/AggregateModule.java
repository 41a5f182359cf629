/*
 * Collects Guice modules in a list and, when configured, installs each into the same binder in the
 * order they were added, so their bindings act as one module.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.Binder;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * A module made of other modules; installs them all.
 */
public class AggregateModule implements Module {
    private final List<Module> modules = new ArrayList<Module>();

    public void addModule(Module module) {
        modules.add(module);
    }

    public void addModules(List<Module> moreModules) {
        modules.addAll(moreModules);
    }

    @Override
    public void configure(Binder binder) {
        for (Module module : modules) {
            binder.install(module);
        }
    }
}
