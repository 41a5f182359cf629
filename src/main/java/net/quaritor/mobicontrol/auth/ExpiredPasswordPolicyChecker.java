/*
 * Decides whether the device password is still unexpired and, when it is not, queues a pending
 * action that can later reopen the password dialog. isPolicyAccepted asks the expiration manager,
 * inside the admin context, and removes any PASSWORD_EXPIRED pending action once the password is
 * valid again. addPendingAction builds a dialog intent, wraps it in a message for the pending
 * PASSWORD destination, and stores it with two user-facing strings.
 * PasswordPolicySetupEventListener subscribes to that destination and turns such messages back
 * into a modal dialog.
 */
package net.quaritor.mobicontrol.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.admin.BaseAdminRunnableWithResult;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.modalactivity.ModalActivityManager;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.policy.ModalPolicyChecker;
import net.quaritor.mobicontrol.ui.PasswordPolicyDialogActivity;

import org.jetbrains.annotations.NotNull;

public class ExpiredPasswordPolicyChecker extends ModalPolicyChecker {
    private final AdminContext adminContext;
    private final PasswordExpirationManager passwordExpirationManager;
    private final PendingActionManager pendingActionManager;

    @Inject
    public ExpiredPasswordPolicyChecker(@NotNull final AdminContext adminContext, @NotNull final PasswordExpirationManager passwordExpirationManager,
            @NotNull final Logger logger, @NotNull final ModalActivityManager modalActivityManager, @NotNull final PendingActionManager pendingActionManager) {
        super(modalActivityManager, logger);
        this.adminContext = adminContext;
        this.passwordExpirationManager = passwordExpirationManager;
        this.pendingActionManager = pendingActionManager;
    }

    @Override
    public boolean isPolicyAccepted() {
        return adminContext.execute(new BaseAdminRunnableWithResult<Boolean, RuntimeException>(true, "ExpiredPasswordPolicyChecker.isPolicyAccepted") {
            @Override
            public Boolean run() {
                boolean passwordStatus = true;

                final boolean isPasswordExpired = passwordExpirationManager.isPasswordExpired();
                getLogger().debug("[ExpiredPasswordPolicyChecker][isPolicyAccepted] isPasswordExpired?: %s", isPasswordExpired);

                // Each accepted check deletes by type, so a leftover expired-password action
                // disappears as soon as the password is renewed. When the password is expired
                // nothing is queued here; queuing is left to addPendingAction.
                if (!isPasswordExpired) {
                    pendingActionManager.deleteByType(PendingActionType.PASSWORD_EXPIRED);
                } else {
                    passwordStatus = false;
                }

                return passwordStatus;
            }
        });
    }

    private static Message createMessage(Intent passwordDialogIntent) {
        final Bundle extraData = new Bundle();
        // The dialog intent travels inside the message bundle under the key "intent", so whatever
        // reads this destination's extras must use the same key.
        extraData.putParcelable("intent", passwordDialogIntent);
        // This destination string must match the @SubscribeTo value on
        // PasswordPolicySetupEventListener, or the message reaches no receiver. The action is left
        // empty, so delivery depends on the destination alone.
        return Message.forDestinationAndAction("net.quaritor.mobicontrol.policy.messagebus.pending.PASSWORD", "",
                extraData);
    }

    @Override
    public void addPendingAction(final Context context) {
        final Intent passwordDialogIntent = createIntent(context);
        final Message message = createMessage(passwordDialogIntent);
        final PendingAction pendingAction = new PendingAction(
                PendingActionType.PASSWORD_EXPIRED,
                context.getString(R.string.str_pending_password_policy),
                context.getString(R.string.str_server_err_pass_expired),
                message);
        pendingActionManager.add(pendingAction);
    }

    private static Intent createIntent(Context context) {
        final Intent passwordDialogIntent = new Intent(context, PasswordPolicyDialogActivity.class);
        // NEW_TASK is needed because the intent can be started from a non-Activity Context.
        // CLEAR_TOP brings back an existing dialog already in the task instead of stacking a
        // second one.
        passwordDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        passwordDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        passwordDialogIntent.putExtra("password_status", 2);

        return passwordDialogIntent;
    }

    @Override
    public String getAction() {
        // This action differs from the PASSWORD_OR_POLICY_CHANGED broadcast that
        // PasswordPolicyProcessor sends after applying a policy.
        return "net.quaritor.mobicontrol.password.CHECK_EXPIRED";
    }
}
