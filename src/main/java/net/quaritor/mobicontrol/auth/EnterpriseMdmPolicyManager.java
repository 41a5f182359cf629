/*
 * Adds minimum symbol count, password history and expiration to the base device-policy password
 * handling. Expiration is kept in whole days in the policy and in milliseconds in
 * DevicePolicyManager. Reading takes the base fields first and then the three extras, and applying
 * sets the base fields before the extras. Both paths cast to MdmPasswordPolicy, which holds for
 * any policy built by createDefaultPolicy.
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

public class EnterpriseMdmPolicyManager extends BasePasswordPolicyManager {

    /**
     * 86,400,000 ms. The int product stays below Integer.MAX_VALUE, so it cannot overflow before
     * widening to long.
     */
    private static final long PASSWORD_AGE_MULTIPLIER = 24 * 60 * 60 * 1000; //one day in milliseconds

    @Inject
    public EnterpriseMdmPolicyManager(final Context context,
                                      final DevicePolicyManager devicePolicyManager,
                                      @Admin final ComponentName admin,
                                      final SettingsStorage settingsStorage,
                                      final AdminContext adminContext,
									  final PasswordQualityManager passwordQualityManager,
									  final LocalBroadcastManager localBroadcastManager) {

        super(context, devicePolicyManager, admin, settingsStorage, adminContext, passwordQualityManager, localBroadcastManager);
    }

    @Override
    protected MdmPasswordPolicy createDefaultPolicy() {
        // The base getActivePolicy and resetToDefaults both start from this object, so the
        // policies they produce are MdmPasswordPolicy instances with unspecified quality until
        // overwritten.
        return new MdmPasswordPolicy(DefaultPasswordQuality.UNSPECIFIED);
    }

    @Override
    public PasswordPolicy getActivePolicy() {
        final MdmPasswordPolicy passwordPolicy = (MdmPasswordPolicy) super.getActivePolicy();

        final DevicePolicyManager dpm = getDevicePolicyManager();
        passwordPolicy.setMinimumNonAlphanumericNumber(dpm.getPasswordMinimumSymbols(getAdmin()));
        // Integer division truncates to whole days: a 36-hour timeout (129,600,000 ms) reads back
        // as 1, and 0 stays 0.
        passwordPolicy.setMaximumPasswordAge(dpm.getPasswordExpirationTimeout(getAdmin()) / PASSWORD_AGE_MULTIPLIER);
        passwordPolicy.setUniquePasswordsBeforeReuse(dpm.getPasswordHistoryLength(getAdmin()));

        return passwordPolicy;
    }

    @Override
    protected void doApplyPolicy(final PasswordPolicy policy) {
        super.doApplyPolicy(policy);

        // Precondition: the policy must be an MdmPasswordPolicy, or this cast throws
        // ClassCastException. Policies from getActivePolicy and createDefaultPolicy satisfy it.
        final MdmPasswordPolicy passwordPolicy = (MdmPasswordPolicy) policy;

        getDevicePolicyManager().setPasswordMinimumSymbols(getAdmin(), passwordPolicy.getMinimumNonAlphanumericNumber());
        getDevicePolicyManager().setPasswordHistoryLength(getAdmin(), passwordPolicy.getUniquePasswordsBeforeReuse());
        // Converts days back to milliseconds; for example, 30 days becomes 2,592,000,000 ms.
        getDevicePolicyManager().setPasswordExpirationTimeout(getAdmin(),
                passwordPolicy.getMaximumPasswordAge() * PASSWORD_AGE_MULTIPLIER);

    }

	@Override
	protected DevicePolicyManager getDevicePolicyManager() {
		// Only delegates to the base getter.
		return super.getDevicePolicyManager();
	}
}
