/*
 * Manages the application's lifecycle around the injector. start bootstraps the injector, opens
 * the database and sends the three startup lifecycle messages in order. stop sends the three
 * shutdown messages, closes the database and resets the bootstrapper. rollbackAndRestart runs stop
 * and then start. All three methods are synchronized on the wrapper, so their steps never
 * interleave. The injector accessors delegate to the bootstrapper, which waits for the injector,
 * peeks at it or calls back with it.
 */
package net.quaritor.mobicontrol;

import android.app.Application;

import com.google.inject.Injector;
import com.google.inject.Provider;

import net.quaritor.mobicontrol.bootstrap.InjectorBootstrapper;
import net.quaritor.mobicontrol.bootstrap.InjectorCallback;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.storage.DatabaseHelper;

/**
 * Holds the application's object graph: builds it, opens the settings database, announces the
 * lifecycle on the message bus, and tears it all down again for a restart.
 */
public class ApplicationStateWrapper {

    private final Application application;
    private final InjectorBootstrapper bootstrapper;
    private final Provider<Injector> injectorProvider;

    public ApplicationStateWrapper(final Application application, final InjectorBootstrapper bootstrapper,
                                   final Provider<Injector> injectorProvider) {
        this.application = application;
        this.bootstrapper = bootstrapper;
        this.injectorProvider = injectorProvider;
    }

    public Application getApplication() {
        return application;
    }

    public synchronized void start() {
        final Injector injector = bootstrapper.bootstrap(injectorProvider);
        // The database is opened before any lifecycle message, so components reacting to startup
        // can already use it.
        injector.getInstance(DatabaseHelper.class).open();
        final MessageBus messageBus = injector.getInstance(MessageBus.class);
        messageBus.sendMessageSilently(Messages.Destinations.LIFECYCLE_PRE_STARTUP);
        messageBus.sendMessageSilently(Messages.Destinations.LIFECYCLE_STARTUP);
        messageBus.sendMessageSilently(Messages.Destinations.LIFECYCLE_POST_STARTUP);
    }

    public synchronized void stop() {
        final Injector injector = bootstrapper.peekInjector();
        // Nothing has been built yet, so nothing needs shutting down; calling stop before start
        // does nothing.
        if (injector == null) {
            return;
        }
        final MessageBus messageBus = injector.getInstance(MessageBus.class);
        messageBus.sendMessageSilently(Messages.Destinations.LIFECYCLE_PRE_SHUTDOWN);
        messageBus.sendMessageSilently(Messages.Destinations.LIFECYCLE_SHUTDOWN);
        messageBus.sendMessageSilently(Messages.Destinations.LIFECYCLE_POST_SHUTDOWN);
        // The database closes only after all three shutdown messages, so components can still use
        // it while shutting down.
        injector.getInstance(DatabaseHelper.class).close();
        bootstrapper.reset();
    }

    /**
     * Rebuilds the graph, so that the MDM and remote-control choice persisted meanwhile takes effect.
     */
    public synchronized void rollbackAndRestart() {
        // Both calls run inside this method's lock, which Java monitors allow to be re-entered, so
        // no other synchronized call can run between stop and start.
        stop();
        start();
    }

    public Injector getInjector() {
        // Blocks until the bootstrapper has an injector, unlike peekInjector.
        return bootstrapper.waitForInjector();
    }

    public Injector peekInjector() {
        return bootstrapper.peekInjector();
    }

    public void getInjectorAsync(final InjectorCallback callback) {
        bootstrapper.getInjectorAsync(callback);
    }
}
