/*
 * Answers whether the agent holds the device administrator role and gives it up by passing the
 * injected admin component to Android's DevicePolicyManager. Neither method keeps any state of its
 * own.
 */
package net.quaritor.mobicontrol.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Device administration through the Android {@link DevicePolicyManager} for the {@link Admin}
 * component.
 */
public class DefaultAdministrationManager implements DeviceAdministrationManager {

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName admin;
    private final Logger logger;

    @Inject
    public DefaultAdministrationManager(DevicePolicyManager devicePolicyManager, @Admin ComponentName admin, Logger logger) {
        // Checked before storing because both methods use both of them.
        Assert.notNull(devicePolicyManager, "devicePolicyManager parameter can't be null.");
        Assert.notNull(admin, "admin parameter can't be null.");

        this.devicePolicyManager = devicePolicyManager;
        this.admin = admin;
        this.logger = logger;
    }

    @Override
    public boolean isAdminActive() {
        // Asked of Android on every call, so the answer follows any change made outside the agent.
        return devicePolicyManager.isAdminActive(admin);
    }

    @Override
    public void disableAdmin() {
        // Logged before the removal request so the attempt is recorded even if the call throws.
        logger.info("[DefaultAdministrationManager][disableAdmin] removing device admin %s", admin);
        devicePolicyManager.removeActiveAdmin(admin);
    }
}
