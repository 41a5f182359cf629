package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.admin.BaseAdminRunnable;
import net.quaritor.mobicontrol.admin.BaseAdminRunnableWithResult;
import net.quaritor.mobicontrol.auth.receiver.PasswordOrPolicyChangedReceiver;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Generic implementation for the {@link PasswordPolicyManager}, that uses default android password manager API to
 * handle policy request.
 */
@SubscribeTo(destinations = "net.quaritor.mobicontrol.lifecycle.post_startup")
public abstract class BasePasswordPolicyManager implements PasswordPolicyManager, MessageListener {

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName admin;
	private final AdminContext adminContext;
    private final PasswordQualityManager passwordQualityManager;
	private final LocalBroadcastManager localBroadcastManager;

    /**
     * Standard constructor.
     *
     * @param context               subclass should provide Android Context instance
     * @param devicePolicyManager   device policy manager which will be used to read and apply password policies
     * @param admin                 component name which will be user for work with the Device Manager Policy
     * @param settingsStorage       is used for tracking password policy changes. Currently not used.
     * @param adminContext          admin context which will be used for admin operations
     * @param passwordQualityManager password quality manager which will be used for mapping password quality parameters
     * @param localBroadcastManager used to send and receive password or policy change broadcasts
     */
    @Inject
    protected BasePasswordPolicyManager(final Context context, final DevicePolicyManager devicePolicyManager,
                                        @Admin final ComponentName admin, final SettingsStorage settingsStorage, final AdminContext adminContext,
                                        final PasswordQualityManager passwordQualityManager, final LocalBroadcastManager localBroadcastManager) {

        // localBroadcastManager is not checked. settingsStorage is checked but not kept.
        Assert.notNull(context, "context parameter can't be null");
        Assert.notNull(devicePolicyManager, "devicePolicyManager parameter can't be null.");
        Assert.notNull(admin, "admin parameter can't be null.");
        Assert.notNull(settingsStorage, "settingsStorage parameter can't be null.");
        Assert.notNull(adminContext, "adminContext parameter can't be null.");
        Assert.notNull(passwordQualityManager, "passwordQualityManager parameter can't be null.");

        this.devicePolicyManager = devicePolicyManager;
        this.admin = admin;
        this.adminContext = adminContext;
        this.passwordQualityManager = passwordQualityManager;
		this.localBroadcastManager = localBroadcastManager;
    }

    @Override
    public void resetPassword(final String password) throws PasswordPolicyException {
        // The whole reset sequence runs inside one admin runnable. Its nested applyPolicy calls
        // open further admin runnables.
        adminContext.execute(new BaseAdminRunnable<PasswordPolicyException>("GenericPasswordPolicyManager.resetPassword") {
            @Override
            public void run() throws PasswordPolicyException {
                doResetPassword(password);
            }
        });
    }

    @Override
    public boolean isActivePasswordSufficient() {
        //noinspection ConstantConditions
		return (adminContext.execute(new BaseAdminRunnableWithResult<Boolean, RuntimeException>(Boolean.TRUE, "GenericPasswordPolicyManager.isActivePasswordSufficient") {
			@Override
			public Boolean run() {
				return getDevicePolicyManager().isActivePasswordSufficient();
			}
		}));
    }

    @Override
    public PasswordPolicy getActivePolicy() {
        // Starts from the subclass default, so fields not read from the device keep default
        // values.
        final PasswordPolicy passwordPolicy = createDefaultPolicy();

        passwordPolicy.setPasswordQuality(getPasswordQualityManager()
                .fromSystem(getDevicePolicyManager().getPasswordQuality(getAdmin())));

        passwordPolicy.setMaximumFailedPasswordsForWipe(
                getDevicePolicyManager().getMaximumFailedPasswordsForWipe(getAdmin()));

        passwordPolicy.setMaximumTimeToLock(getDevicePolicyManager().getMaximumTimeToLock(getAdmin()));

        passwordPolicy.setPasswordMinimumLength(getDevicePolicyManager().
                getPasswordMinimumLength(getAdmin()));

        return passwordPolicy;
    }

    @Override
    public void applyPolicy(final PasswordPolicy policy) throws PasswordPolicyException {
        // A null policy is rejected before entering the admin context.
        Assert.notNull(policy, "policy parameter can't be null.");
        adminContext.execute(new BaseAdminRunnable<PasswordPolicyException>("GenericPasswordPolicyManager.applyPolicy") {
            @Override
            public void run() {
                doApplyPolicy(policy);
            }
        });
    }

    /**
     * Creates instance of the password policy that holds default values. Default values should reflect
     * default policy values for the current device.
     *
     * @return default password policy.
     */
    protected abstract PasswordPolicy createDefaultPolicy();

    /**
     * Writes quality, wipe threshold, lock timeout and minimum length for the admin component.
     * Subclasses call this first, then add their own values.
     */
    protected void doApplyPolicy(final PasswordPolicy policy) {
        getDevicePolicyManager().
                setPasswordQuality(getAdmin(), policy.getPasswordQuality().getSystemQuality());
        getDevicePolicyManager().
                setMaximumFailedPasswordsForWipe(getAdmin(), policy.getMaximumFailedPasswordsForWipe());
        getDevicePolicyManager().
                setMaximumTimeToLock(getAdmin(), policy.getMaximumTimeToLock());
        getDevicePolicyManager().
                setPasswordMinimumLength(getAdmin(), policy.getPasswordMinimumLength());
    }

    protected ComponentName getAdmin() {
        return admin;
    }

    protected DevicePolicyManager getDevicePolicyManager() {
        return devicePolicyManager;
    }

    protected PasswordQualityManager getPasswordQualityManager() {
        return passwordQualityManager;
    }

    /**
     * Resets policy values to default values.
     *
     * @throws PasswordPolicyException if policy can't be applied.
     */
    private void resetToDefaults() throws PasswordPolicyException {
        final PasswordPolicy defaultPolicy = createDefaultPolicy();
        applyPolicy(defaultPolicy);
    }

    /**
     * Generic reset password. Resets current password, policy and sends intent that password or policy changes.
     *
     * @param password to set.
     * @throws PasswordPolicyException if policies can't be applied.
     */
    private void doResetPassword(final String password) throws PasswordPolicyException {
        // The current policy is captured before being replaced, so the same restrictions can be
        // reapplied once the password is set.
        final PasswordPolicy policySnapshot = getActivePolicy();
        // The password is set while only default restrictions are in force, and the captured
        // policy is reapplied afterwards.
        resetToDefaults();
        delayExecution();
        // Flag 1 is DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY.
        getDevicePolicyManager().resetPassword(password, 1);
        delayExecution();
        applyPolicy(policySnapshot);
        delayExecution();
		// Action and category must match the filter built in registerPasswordPolicyReceiver, or
		// the receiver will not get this broadcast.
		final Intent resetIntent = new Intent("net.quaritor.mobicontrol.password.PASSWORD_OR_POLICY_CHANGED");
		resetIntent.addCategory("net.quaritor.mobicontrol");
		localBroadcastManager.sendBroadcast(resetIntent);
    }

    /**
     * Pauses briefly between the steps of {@link #doResetPassword(String)}.
     */
    private static void delayExecution() {
        // Pauses 100 ms. On interruption the flag is restored and the remaining reset steps are
        // not run, because IllegalStateException propagates.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Called for post_startup messages. Each call registers a new receiver instance.
     */
    @Override
    public void receive(final Message message) throws MessageListenerException {
        registerPasswordPolicyReceiver();
    }

    /**
     * Registers the PasswordOrPolicyChangedReceiver for password or policy change broadcasts.
     */
    private void registerPasswordPolicyReceiver() {
        final IntentFilter intentFilter = new IntentFilter("net.quaritor.mobicontrol.password.PASSWORD_OR_POLICY_CHANGED");
        intentFilter.addCategory("net.quaritor.mobicontrol");
		localBroadcastManager.registerReceiver(new PasswordOrPolicyChangedReceiver(), intentFilter);
    }
}
