/*
 * Wires the password policy feature. An overridable hook binds the policy manager, which is the
 * generic one here. The storage, expiration manager, processor and setup listener are bound as
 * singletons. The module also fills the set of supported qualities under the PasswordQualities
 * annotation: every DefaultPasswordQuality value plus one more entry.
 */
package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import net.quaritor.mobicontrol.module.Id;

/**
 * Password policy on a device without an MDM: the plain device policy manager.
 */
@Id("password-policy")
public class PasswordPolicyModule extends AbstractModule {

    @Override
    protected void configure() {
        // This is called first and is the only step subclasses override, so they swap the manager
        // binding while all other bindings stay the same.
        bindPasswordPolicyManager();
        bind(PasswordPolicyStorage.class).to(DefaultPasswordPolicyStorage.class).in(Singleton.class);
        bind(PasswordExpirationManager.class).to(Plus30PasswordExpirationManager.class).in(Singleton.class);
        bind(PasswordPolicyProcessor.class).in(Singleton.class);
        bind(PasswordPolicySetupEventListener.class).in(Singleton.class);

        final Multibinder<PasswordQuality> qualities = Multibinder.newSetBinder(binder(), PasswordQuality.class, PasswordQualities.class);
        for (DefaultPasswordQuality quality : DefaultPasswordQuality.values()) {
            qualities.addBinding().toInstance(quality);
        }
        // This entry reports alphanumeric to the settings but writes the complex quality to the
        // device, so the set holds two entries whose settings value is alphanumeric.
        qualities.addBinding().toInstance(new AlphanumericPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX));
    }

    protected void bindPasswordPolicyManager() {
        bind(PasswordPolicyManager.class).to(GenericPasswordPolicyManager.class).in(Singleton.class);
    }
}
