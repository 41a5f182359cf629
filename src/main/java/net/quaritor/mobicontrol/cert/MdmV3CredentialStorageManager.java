/*
 * Reports whether the device credential store can be used and asks for it to be unlocked by making
 * sure a device password is required. The status comes straight from the injected SecurityPolicy.
 * requestUnlock reads the active password policy and, if its quality is not in the allowed set,
 * replaces it with a numeric policy of at least four characters before queuing a pending action
 * that prompts for a password. The class also listens on a message-bus destination and locks the
 * screen through DevicePolicyManager whenever a message arrives, while unlockWithPassword does
 * nothing and reports success.
 */
package net.quaritor.mobicontrol.cert;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.SecurityPolicy;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.auth.DefaultPasswordQuality;
import net.quaritor.mobicontrol.auth.PasswordPolicy;
import net.quaritor.mobicontrol.auth.PasswordPolicyException;
import net.quaritor.mobicontrol.auth.PasswordPolicyManager;
import net.quaritor.mobicontrol.auth.PasswordPolicyNotificationManager;
import net.quaritor.mobicontrol.auth.PasswordQuality;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Implementation of {@code CredentialStorageManager} using password policy.
 */
@Singleton
@SubscribeTo(destinations = "net.quaritor.mobicontrol.cert.GetCredentialStoragePassword")
public class MdmV3CredentialStorageManager extends BaseMdmCredentialStorageManager implements MessageListener {
    /**
     * Qualities that already count as requiring a device password. Any other active quality makes
     * requestUnlock impose the numeric default. The set is filled once in the static block and
     * only read afterwards.
     */
    private static final Set<Integer> ALLOWED_PASSWORD_QUALITY = new HashSet<>();
    /**
     * Minimum length applied together with numeric quality when the active policy's quality is
     * outside the allowed set.
     */
    private static final int DEFAULT_MIN_PASSWORD_LENGTH = 4;
    private final DevicePolicyManager devicePolicyManager;
    private final Context context;
    private final PendingActionManager pendingActionManager;
    private final PasswordPolicyManager passwordPolicyManager;
    private final SecurityPolicy securityPolicy;
    private final PasswordPolicyNotificationManager passwordNotificationManager;

    static {
        ALLOWED_PASSWORD_QUALITY.add(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        ALLOWED_PASSWORD_QUALITY.add(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
        ALLOWED_PASSWORD_QUALITY.add(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        ALLOWED_PASSWORD_QUALITY.add(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
    }

    /**
     * The password policy manager, security policy and notification manager are asserted non-null.
     * The logger, security policy and pending-action manager are also handed to the base class,
     * and the logger is later reached through getLogger().
     */
    @Inject
    public MdmV3CredentialStorageManager(final PasswordPolicyManager passwordPolicyManager,
                                         final SecurityPolicy securityPolicy, final PasswordPolicyNotificationManager passwordNotificationManager,
                                         final Logger logger, final Context context, final PendingActionManager pendingActionManager, final DevicePolicyManager devicePolicyManager) {
        super(logger, securityPolicy, pendingActionManager);

        this.devicePolicyManager = devicePolicyManager;
        Assert.notNull(passwordPolicyManager, "passwordPolicyManager parameter can't be null.");
        Assert.notNull(securityPolicy, "securityPolicy parameter can't be null.");
        Assert.notNull(passwordNotificationManager, "passwordNotificationManager parameter can't be null.");
        this.context = context;
        this.pendingActionManager = pendingActionManager;
        this.passwordPolicyManager = passwordPolicyManager;
        this.securityPolicy = securityPolicy;
        this.passwordNotificationManager = passwordNotificationManager;
    }

    /**
     * Maps the raw integer from SecurityPolicy to the enum: 1 becomes USABLE, and 2, 3, 6 and 10
     * all become REQUIRE_DEVICE_PASSWORD. Any other value becomes UNKNOWN.
     */
    @Override
    public CredentialStorageStatus getCredentialStorageStatus() {
        CredentialStorageStatus status;
        switch (securityPolicy.getCredentialStorageStatus()) {
            case 1:
                status = CredentialStorageStatus.USABLE;
                break;
            case 2:
            case 3:
            case 6:
            case 10:
                status = CredentialStorageStatus.REQUIRE_DEVICE_PASSWORD;
                break;
            default:
                status = CredentialStorageStatus.UNKNOWN;
        }
        return status;
    }

    @Override
    public boolean unlockWithPassword(final String password) {
        //Nothing to unlock here, always reports success
        return true;
    }

    /**
     * Returns false only when applying the default policy throws PasswordPolicyException; every
     * other path returns true. That includes the case where no prompt is queued because a
     * PASSWORD_POLICY action is already waiting. For example, an active ALPHANUMERIC quality is in
     * the set, so a prompt is queued if none is pending and the method returns true.
     */
    @Override
    public boolean requestUnlock() {
        boolean result = true;

        // getSystemQuality yields the DevicePolicyManager constant that is checked against
        // ALLOWED_PASSWORD_QUALITY.
        final PasswordQuality passwordQuality = passwordPolicyManager.getActivePolicy().getPasswordQuality();
        if (ALLOWED_PASSWORD_QUALITY.contains(passwordQuality.getSystemQuality())) {
            //password should be set so show the dialog
            if (pendingActionManager.getPendingActionsByType(PendingActionType.PASSWORD_POLICY).isEmpty()) {
                // The emptiness check keeps repeated requests from adding another prompt while a
                // PASSWORD_POLICY action is queued.
                pendingActionManager.add(new CredentialStoragePasswordPendingAction(context, false));
            }
        } else {
            //set the default password policy and try again
            final PasswordPolicy policy = passwordPolicyManager.getActivePolicy();
            // The active policy is edited and passed back to applyPolicy. Only quality and minimum
            // length change, to NUMERIC and 4; its other settings are left as they were.
            policy.setPasswordQuality(DefaultPasswordQuality.NUMERIC);
            policy.setPasswordMinimumLength(DEFAULT_MIN_PASSWORD_LENGTH);
            try {
                passwordPolicyManager.applyPolicy(policy);
                // Reached only after applyPolicy succeeds. If it throws, neither the compliance
                // check nor the pending action happens.
                passwordNotificationManager.checkPolicyCompliance();
                if (pendingActionManager.getPendingActionsByType(PendingActionType.PASSWORD_POLICY).isEmpty()) {
                    pendingActionManager.add(new CredentialStoragePasswordPendingAction(context, false));
                }
            } catch (final PasswordPolicyException ex) {
                // On failure nothing is queued; the error is logged and the method returns false.
                getLogger().error("[MdmV3CredentialStorageManager][requestUnlock]" +
                        " Failed to unlock credential storage", ex);
                result = false;
            }
        }

        return result;
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {
        //Lock the device
        devicePolicyManager.lockNow();
    }
}
