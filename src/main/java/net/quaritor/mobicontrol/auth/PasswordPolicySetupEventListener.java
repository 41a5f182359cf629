/*
 * Receives messages sent to the pending PASSWORD destination, which is where
 * ExpiredPasswordPolicyChecker posts, and opens the password policy dialog as a modal activity.
 * The base receive runs first. An intent for PasswordPolicyDialogActivity is then built from the
 * message extras and started through the modal activity manager, using the injected context.
 */
package net.quaritor.mobicontrol.auth;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.modalactivity.ModalActivityManager;
import net.quaritor.mobicontrol.pendingaction.BasePolicySetupEventListener;
import net.quaritor.mobicontrol.ui.PasswordPolicyDialogActivity;

@SubscribeTo(destinations = { "net.quaritor.mobicontrol.policy.messagebus.pending.PASSWORD" })
public class PasswordPolicySetupEventListener extends BasePolicySetupEventListener {

    @Inject
    public PasswordPolicySetupEventListener(final Context context, Logger logger, ModalActivityManager modalActivityManager) {
        super(context, logger, modalActivityManager);
    }

    @Override
    public void receive(Message message) {
        super.receive(message);
        final Intent intent = createIntent(PasswordPolicyDialogActivity.class, message.getExtraData());
        getModalActivityManager().startModalActivity(getContext(), intent);
    }
}
