/*
 * Guice provider that returns the one DefaultDeviceAdminHelper injected at construction, so every
 * get from this provider yields that same object.
 */
package net.quaritor.mobicontrol.admin;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Provides the {@link DeviceAdminHelper} of this agent, the {@link DefaultDeviceAdminHelper}.
 */
public class DeviceAdminHelperProvider implements Provider<DeviceAdminHelper> {

    private final DefaultDeviceAdminHelper defaultDeviceAdminHelper;

    @Inject
    public DeviceAdminHelperProvider(DefaultDeviceAdminHelper defaultDeviceAdminHelper) {
        this.defaultDeviceAdminHelper = defaultDeviceAdminHelper;
    }

    /**
     * Returns the same stored reference on every call.
     */
    @Override
    public DeviceAdminHelper get() {
        return defaultDeviceAdminHelper;
    }
}
