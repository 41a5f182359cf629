/*
 * Keeps every binding of the base password policy module and only replaces the policy manager with
 * MdmV1PasswordPolicyManager.
 */
package net.quaritor.mobicontrol.auth;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.module.CompatibleVendor;
import net.quaritor.mobicontrol.module.Id;

/**
 * Password policy of Samsung MDM devices, through the enterprise device manager.
 */
@Id("password-policy")
@CompatibleVendor(Vendor.SAMSUNG)
public class SamsungPasswordPolicyModule extends PasswordPolicyModule {

    @Override
    protected void bindPasswordPolicyManager() {
        bind(PasswordPolicyManager.class).to(MdmV1PasswordPolicyManager.class).in(Singleton.class);
    }
}
