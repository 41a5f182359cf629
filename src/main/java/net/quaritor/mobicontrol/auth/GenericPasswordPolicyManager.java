/*
 * Reads the password policy currently enforced for the admin component straight from the platform
 * DevicePolicyManager, with no vendor extensions. getActivePolicy starts from a default policy of
 * unspecified quality and then overwrites four fields with system values. Applying a policy is
 * inherited unchanged from the base manager.
 */
package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.settings.SettingsStorage;

public class GenericPasswordPolicyManager extends BasePasswordPolicyManager {

    @Inject
    public GenericPasswordPolicyManager(Context context, DevicePolicyManager devicePolicyManager, @Admin ComponentName admin,
                                        SettingsStorage settingsStorage, AdminContext adminContext, PasswordQualityManager passwordQualityManager,
                                        LocalBroadcastManager localBroadcastManager) {
        super(context, devicePolicyManager, admin, settingsStorage, adminContext, passwordQualityManager, localBroadcastManager);
    }

    @Override
    public PasswordPolicy getActivePolicy() {
        PasswordPolicy passwordPolicy = createDefaultPolicy();

        // The system quality integer is mapped back through PasswordQualityManager.fromSystem, so
        // a code outside the supported set reads back as UNSPECIFIED instead of failing.
        passwordPolicy.setPasswordQuality(getPasswordQualityManager().fromSystem(getDevicePolicyManager().getPasswordQuality(getAdmin())));
        passwordPolicy.setMaximumFailedPasswordsForWipe(getDevicePolicyManager().getMaximumFailedPasswordsForWipe(getAdmin()));
        passwordPolicy.setMaximumTimeToLock(getDevicePolicyManager().getMaximumTimeToLock(getAdmin()));
        passwordPolicy.setPasswordMinimumLength(getDevicePolicyManager().getPasswordMinimumLength(getAdmin()));

        return passwordPolicy;
    }

    @Override
    protected PasswordPolicy createDefaultPolicy() {
        // Subclasses override this hook to return a richer policy type, and the base class then
        // fills that type.
        return new PasswordPolicy(DefaultPasswordQuality.UNSPECIFIED);
    }

}
