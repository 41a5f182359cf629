package net.quaritor.mobicontrol.policy;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.admin.DeviceAdminNotificationManager;
import net.quaritor.mobicontrol.admin.DeviceAdminPolicySetupEventListener;
import net.quaritor.mobicontrol.auth.ExpiredPasswordPolicyChecker;
import net.quaritor.mobicontrol.auth.PasswordPolicyNotificationManager;
import net.quaritor.mobicontrol.installer.RemoveInstallerAgent;
import net.quaritor.mobicontrol.lockdown.GeneralLockdownPolicyChecker;
import net.quaritor.mobicontrol.tnc.TcNotificationManager;

/**
 * Device admin events, admin mode, pending actions and the policy checks: one shared instance of
 * each bus listener, created with the injector so that its {@code @SubscribeTo} destinations reach
 * it, and the {@link PolicyCheckers} checked on alarms.
 */
public class PolicyModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(AdminModeDirector.class).in(Singleton.class);
        bind(DeviceAdminNotificationManager.class).in(Singleton.class);
        bind(DeviceAdminPolicySetupEventListener.class).in(Singleton.class);
        bind(RemoveInstallerAgent.class).in(Singleton.class);
        bind(TcNotificationManager.class).in(Singleton.class);
        bind(PolicyCheckReceiversLifecycleListener.class).in(Singleton.class);
        bind(PasswordPolicyNotificationManager.class).in(Singleton.class);

        Multibinder<PolicyChecker> policyCheckers = Multibinder.newSetBinder(binder(), PolicyChecker.class, PolicyCheckers.class);
        policyCheckers.addBinding().to(GeneralLockdownPolicyChecker.class);
        policyCheckers.addBinding().to(ExpiredPasswordPolicyChecker.class);
    }
}
