/*
 * Holds the current injector and offers three ways to get it: peek without waiting, block in
 * waitForInjector until one exists, or register a callback. bootstrap clears the current injector
 * and builds a new one from the provider outside the lock. It then publishes the new injector,
 * wakes every waiting thread, and runs the queued callbacks once on the building thread.
 */
package net.quaritor.mobicontrol.bootstrap;

import com.google.inject.Injector;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the injector from its provider and hands it to everybody waiting for it, on any thread.
 */
public class InjectorBootstrapper {

    /**
     * Callbacks registered while no injector exists; guarded by this object's lock and emptied by
     * each bootstrap.
     */
    private final List<InjectorCallback> callbacks = new ArrayList<InjectorCallback>();

    private Injector injector;

    public static InjectorBootstrapper createDefault() {
        return new InjectorBootstrapper();
    }

    /**
     * Builds a new injector on the calling thread; the previous one, if any, is forgotten first.
     */
    public Injector bootstrap(final Provider<Injector> provider) {
        synchronized (this) {
            injector = null;
        }
        // The provider runs without the lock held, so peek, wait and callback registration are not
        // blocked meanwhile; during this time peek returns null and new callbacks are queued.
        final Injector built = provider.get();
        final List<InjectorCallback> waiting;
        synchronized (this) {
            injector = built;
            notifyAll();
            // The queue is copied and cleared under the lock and run outside it, so each queued
            // callback runs exactly once and may call back into this object.
            waiting = new ArrayList<InjectorCallback>(callbacks);
            callbacks.clear();
        }
        for (InjectorCallback callback : waiting) {
            callback.onInjector(built);
        }
        return built;
    }

    public synchronized void reset() {
        injector = null;
    }

    public synchronized Injector peekInjector() {
        return injector;
    }

    public synchronized Injector waitForInjector() {
        // Re-checked after every wake-up, because a wake can be spurious and reset can clear the
        // injector again.
        while (injector == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the interrupt is turned into an unchecked
                // exception, so callers further up still see it.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for the injector", e);
            }
        }
        return injector;
    }

    public void getInjectorAsync(final InjectorCallback callback) {
        final Injector current;
        synchronized (this) {
            current = injector;
            if (current == null) {
                callbacks.add(callback);
                return;
            }
        }
        // When an injector already exists, the callback runs at once on the caller's thread,
        // outside the lock.
        callback.onInjector(current);
    }
}
