/*
 * Binds the geofence notifier and processor as singletons, maps LbsProvider to its default
 * implementation, and provides the handler qualified with LbsHandler.
 */
package net.quaritor.mobicontrol.geofence;

import android.os.Handler;
import android.os.Looper;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.location.DefaultLbsProvider;
import net.quaritor.mobicontrol.location.LbsHandler;
import net.quaritor.mobicontrol.location.LbsProvider;
import net.quaritor.mobicontrol.module.Id;

/**
 * Geofencing: the processor, the alert notifier and the location providers.
 */
@Id("geofence")
public class GeofenceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(LbsProvider.class).to(DefaultLbsProvider.class);
        bind(GeofenceEventNotifier.class).in(Singleton.class);
        bind(GeofenceProcessor.class).in(Singleton.class);
    }

    @Provides
    @LbsHandler
    Handler provideLbsHandler() {
        // Bound to the main looper, so work posted to it runs on the main thread. The provider
        // method is not scoped, so each injection gets a new handler.
        return new Handler(Looper.getMainLooper());
    }
}
