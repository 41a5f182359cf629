/*
 * Extends the base password policy manager with rules held by the vendor EnterpriseDeviceManager
 * facade: minimum complex characters, password expiry and password history length. Reading and
 * applying both run the base step first and the facade step second. Both also cast to
 * MdmPasswordPolicy, which works because createDefaultPolicy here returns that subtype.
 */
package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.android.mdm.facade.EnterpriseDeviceManager;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Assert;

public class MdmV1PasswordPolicyManager extends BasePasswordPolicyManager {

    private final EnterpriseDeviceManager enterpriseDeviceManager;

    @Inject
    public MdmV1PasswordPolicyManager(DevicePolicyManager devicePolicyManager, Context context, @Admin ComponentName admin,
                                      SettingsStorage settingsStorage, EnterpriseDeviceManager enterpriseDeviceManager, AdminContext adminContext,
                                      PasswordQualityManager passwordQualityManager, LocalBroadcastManager localBroadcastManager) {
        super(context, devicePolicyManager, admin, settingsStorage, adminContext, passwordQualityManager, localBroadcastManager);

        // Fails at construction time, so a missing facade is caught before any policy is read or
        // applied.
        Assert.notNull(enterpriseDeviceManager, "enterpriseDeviceManager parameter can't be null.");
        this.enterpriseDeviceManager = enterpriseDeviceManager;
    }

    @Override
    public PasswordPolicy getActivePolicy() {
        // The cast succeeds when the base result was built through createDefaultPolicy below. Any
        // other PasswordPolicy subtype would throw ClassCastException here.
        MdmPasswordPolicy samsungPasswordPolicy = (MdmPasswordPolicy) super.getActivePolicy();

        samsungPasswordPolicy.setMinimumNonAlphanumericNumber(enterpriseDeviceManager.getMinPasswordComplexChars(getAdmin()));
        samsungPasswordPolicy.setMaximumPasswordAge(enterpriseDeviceManager.getPasswordExpires(getAdmin()));
        samsungPasswordPolicy.setUniquePasswordsBeforeReuse(enterpriseDeviceManager.getPasswordHistory(getAdmin()));

        return samsungPasswordPolicy;
    }

    @Override
    protected void doApplyPolicy(PasswordPolicy policy) {
        // Standard platform fields are applied before the vendor ones. If the base step throws, no
        // facade setting is changed.
        super.doApplyPolicy(policy);

        // A plain PasswordPolicy passed in throws ClassCastException here, after the base fields
        // have already been written to the device.
        MdmPasswordPolicy samsungPasswordPolicy = (MdmPasswordPolicy) policy;
        enterpriseDeviceManager.setMinPasswordComplexChars(getAdmin(), samsungPasswordPolicy.getMinimumNonAlphanumericNumber());
        // The maximum age is narrowed to int because the facade setter takes an int.
        enterpriseDeviceManager.setPasswordExpires(getAdmin(), (int) samsungPasswordPolicy.getMaximumPasswordAge());
        enterpriseDeviceManager.setPasswordHistory(getAdmin(), samsungPasswordPolicy.getUniquePasswordsBeforeReuse());
    }

    @Override
    protected MdmPasswordPolicy createDefaultPolicy() {
        return new MdmPasswordPolicy(DefaultPasswordQuality.UNSPECIFIED);
    }

}
