/*
 * Handles the password-or-policy broadcast. It fetches the policy manager and the pending action
 * manager from the application injector and removes any password policy pending action. Only when
 * the active password is not sufficient does it add a new one. That action carries a title, a text
 * and a bus message whose extras hold an intent that opens the password dialog.
 */
package net.quaritor.mobicontrol.auth.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.auth.PasswordPolicyManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.ui.PasswordPolicyDialogActivity;

/**
 * On a password or policy change, checks the device password against the policy: an insufficient password
 * raises the password policy pending action (which opens the password dialog), a sufficient one removes it.
 */
public class PasswordOrPolicyChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The system creates broadcast receivers through their no-argument constructor, so
        // collaborators are looked up from the global injector on each broadcast.
        final PasswordPolicyManager passwordPolicyManager = BaseApplication.getInjector().getInstance(PasswordPolicyManager.class);
        final PendingActionManager pendingActionManager = BaseApplication.getInjector().getInstance(PendingActionManager.class);
        // Deleting before checking keeps repeated broadcasts from stacking actions: a sufficient
        // password leaves none, and an insufficient one leaves only the one added below.
        pendingActionManager.deleteByType(PendingActionType.PASSWORD_POLICY);
        if (!passwordPolicyManager.isActivePasswordSufficient()) {
            final Intent passwordDialogIntent = new Intent(context, PasswordPolicyDialogActivity.class);
            // NEW_TASK allows the dialog to be started from a non-activity context later;
            // CLEAR_TOP brings an existing dialog instance forward instead of adding another on
            // top.
            passwordDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            passwordDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            passwordDialogIntent.putExtra(PasswordPolicyDialogActivity.PASSWORD_STATUS, PasswordPolicyDialogActivity.PASSWORD_AGE_OK);
            final Bundle extraData = new Bundle();
            // The intent travels under the key "intent" inside the message extras, so whoever
            // handles the message must read it from that key.
            extraData.putParcelable("intent", passwordDialogIntent);
            pendingActionManager.add(new PendingAction(PendingActionType.PASSWORD_POLICY,
                    context.getString(R.string.str_pending_password_policy),
                    context.getString(R.string.str_passwordpolicydialog_content),
                    Message.forDestinationAndAction("net.quaritor.mobicontrol.policy.messagebus.pending.PASSWORD", "", extraData)));
        }
    }
}
