/*
 * Guice module that exposes the application Context, and the PackageManager, DevicePolicyManager,
 * AlarmManager and LocalBroadcastManager taken from it, as fixed instances.
 */
package net.quaritor.mobicontrol.core;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.AbstractModule;

/**
 * Binds the application {@link Context} and the Android services and managers taken from it.
 */
public class AndroidModule extends AbstractModule {
    private final Context context;

    public AndroidModule(Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        bind(Context.class).toInstance(context);
        // Each object is fetched once, when the module is configured, so every injection receives
        // that same object.
        bind(PackageManager.class).toInstance(context.getPackageManager());
        bind(DevicePolicyManager.class).toInstance((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        bind(AlarmManager.class).toInstance((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        bind(LocalBroadcastManager.class).toInstance(LocalBroadcastManager.getInstance(context));
    }
}
