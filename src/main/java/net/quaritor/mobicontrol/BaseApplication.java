/*
 * Publishes one ApplicationStateWrapper in a static field when Android creates the application,
 * then starts it. The static accessors let any thread reach the injector, and all except
 * peekInjector and hasInjector block until onCreate has published the wrapper. The wrapper is
 * published under LOCK with notifyAll before start runs, so waiting threads wake and then wait on
 * the wrapper's own injector lookup.
 */
package net.quaritor.mobicontrol;

import android.app.Application;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.bootstrap.InjectorCallback;

/**
 * The application: builds the object graph when Android creates it and serves it to every component.
 */
public abstract class BaseApplication extends Application {

    /**
     * Guarded by LOCK; null until onCreate has run.
     */
    private static ApplicationStateWrapper stateWrapper;

    private static final Object LOCK = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        final ApplicationStateWrapper wrapper = createStateWrapper();
        synchronized (LOCK) {
            stateWrapper = wrapper;
            LOCK.notifyAll();
        }
        // Starts outside the lock, so other threads are not blocked on LOCK while the object graph
        // is built.
        wrapper.start();
    }

    protected abstract ApplicationStateWrapper createStateWrapper();

    private static ApplicationStateWrapper getStateWrapper() {
        synchronized (LOCK) {
            // Waiting in a loop guards against spurious wake-ups.
            while (stateWrapper == null) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before failing, so callers further up the stack
                    // can still see it.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for the application", e);
                }
            }
            return stateWrapper;
        }
    }

    /**
     * Waits until the injector exists; callable from any thread.
     */
    public static Injector getInjector() {
        return getStateWrapper().getInjector();
    }

    /**
     * @return the injector, or null while it is not built yet
     */
    public static Injector peekInjector() {
        synchronized (LOCK) {
            // Never blocks: returns null before onCreate has run or while the wrapper has no
            // injector.
            return stateWrapper == null ? null : stateWrapper.peekInjector();
        }
    }

    public static boolean hasInjector() {
        return peekInjector() != null;
    }

    public static void getInjectorAsync(final InjectorCallback callback) {
        getStateWrapper().getInjectorAsync(callback);
    }

    public static void rollbackAndRestart() {
        getStateWrapper().rollbackAndRestart();
    }
}
