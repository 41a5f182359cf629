/*
 * A Guice module whose configure adds no bindings, for places where a Module is required but
 * nothing should be bound.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.Binder;
import com.google.inject.Module;

/**
 * A module without bindings.
 */
public class NullModule implements Module {
    @Override
    public void configure(Binder binder) {
    }
}
