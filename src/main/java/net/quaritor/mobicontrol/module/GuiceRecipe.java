/*
 * Holds the module classes chosen by GuiceChef and creates one instance of each by reflection. It
 * prefers a constructor taking a Context and falls back to a no-argument one. Each call builds a
 * new list, so adding to it leaves the recipe unchanged. Every creation failure becomes an
 * IllegalStateException.
 */
package net.quaritor.mobicontrol.module;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Module;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * The module classes chosen by {@link GuiceChef}; creates the modules.
 */
public class GuiceRecipe {
    /**
     * Kept in the order given, which is the order GuiceChef first chose each id.
     */
    private final List<Class<? extends AbstractModule>> moduleClasses;

    GuiceRecipe(List<Class<? extends AbstractModule>> moduleClasses) {
        this.moduleClasses = moduleClasses;
    }

    /**
     * Creates each module through its (Context) constructor, or else its no-argument one. The
     * returned list may be added to.
     */
    public List<Module> createModules(Context context) {
        final List<Module> modules = new ArrayList<Module>();
        for (Class<? extends AbstractModule> moduleClass : moduleClasses) {
            modules.add(createModule(moduleClass, context));
        }
        return modules;
    }

    private static Module createModule(Class<? extends AbstractModule> moduleClass, Context context) {
        try {
            Constructor<? extends AbstractModule> constructor;
            try {
                // getDeclaredConstructor, together with setAccessible, lets private or
                // package-private constructors be used as well.
                constructor = moduleClass.getDeclaredConstructor(Context.class);
            } catch (NoSuchMethodException e) {
                // If there is no no-argument constructor either, this NoSuchMethodException
                // reaches the outer catch.
                constructor = moduleClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
            constructor.setAccessible(true);
            return constructor.newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create module " + moduleClass.getName(), e);
        }
    }
}
