/*
 * Detects an expired password by comparing DevicePolicyManager.getPasswordExpiration for the admin
 * component with TimeService's current time. The result only logs at debug level and otherwise
 * holds no state between calls.
 */
package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.schedule.TimeService;

public class Plus30PasswordExpirationManager implements PasswordExpirationManager {
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName admin;
    private final TimeService timeService;
    private final Logger logger;

    @Inject
    public Plus30PasswordExpirationManager(DevicePolicyManager devicePolicyManager, @Admin ComponentName admin, TimeService timeService, Logger logger) {
        this.devicePolicyManager = devicePolicyManager;
        this.admin = admin;
        this.timeService = timeService;
        this.logger = logger;
    }

    @Override
    public boolean isPasswordExpired() {
        logger.debug("[Plus30PasswordExpirationManager][isPasswordExpired] - begin");

        long passwordExpiration = devicePolicyManager.getPasswordExpiration(admin);

        // The expiration value itself is masked in the log, while the current time is logged in
        // full.
        logger.debug("[Plus30PasswordExpirationManager][isPasswordExpired] - passwordExpiration: ***");

        long currentTime = timeService.getCurrentTime();
        logger.debug("[Plus30PasswordExpirationManager][isPasswordExpired] - currentTime: %s", currentTime);

        // An expiration of 0 means no expiration is set
        boolean expired = (passwordExpiration != 0) && ((passwordExpiration - currentTime) < 0);
        // Example: expiration 1000 and current time 1500 give -500, so the password is expired.
        // Equal values give 0, which is not expired. An expiration of 0 is never treated as
        // expired, whatever the time.
        logger.debug("[Plus30PasswordExpirationManager][isPasswordExpired] - end - expired? %s", expired);

        return expired;
    }
}
