package net.quaritor.mobicontrol.auth;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.module.VendorOrPlatformSignatureRequired;

/**
 * Password policy of enterprise (platform-signed) devices: symbols, history and expiration too.
 */
@Id("password-policy")
@VendorOrPlatformSignatureRequired
public class EnterprisePasswordPolicyModule extends PasswordPolicyModule {

    @Override
    protected void bindPasswordPolicyManager() {
        bind(PasswordPolicyManager.class).to(EnterpriseMdmPolicyManager.class).in(Singleton.class);
    }
}
