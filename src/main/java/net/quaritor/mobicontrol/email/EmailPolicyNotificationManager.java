/*
 * Turns an e-mail account's settings into a pending action the user can act on later.
 * createPendingAction builds the action keyed by the settings id, with a localized title and a
 * description naming the address, and attaches the message from createPendingMessage. That message
 * targets the e-mail processor's apply_configuration action and carries the id, address, incoming
 * user and password as extras. Both methods cast their argument, so anything other than
 * EmailAccountSettings throws ClassCastException.
 */
package net.quaritor.mobicontrol.email;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * Pending e-mail actions: one per account still to be created, keyed by the account's settings id.
 * Acting on it asks the e-mail processor to create the account with the configured credentials.
 */
public class EmailPolicyNotificationManager extends BaseEmailNotificationManager {

    @Inject
    public EmailPolicyNotificationManager(Context context, Logger logger, PendingActionManager pendingActionManager,
                                          LocalBroadcastManager localBroadcastManager) {
        super(context, logger, pendingActionManager, localBroadcastManager);
    }

    @Override
    protected PendingAction createPendingAction(Context context, Object settings) {
        final EmailAccountSettings accountSettings = (EmailAccountSettings) settings;
        // Using the settings id as the action id lets the processor remove this notification by
        // that same id once creation succeeds.
        return new PendingAction(accountSettings.getId(), PendingActionType.EMAIL,
                context.getString(R.string.email_pending_title),
                context.getString(R.string.email_pending_description, accountSettings.getAddress()),
                createPendingMessage(settings));
    }

    @Override
    protected Message createPendingMessage(Object settings) {
        final EmailAccountSettings accountSettings = (EmailAccountSettings) settings;
        final Bundle extras = new Bundle();
        extras.putString("emailSettingsId", accountSettings.getId());
        extras.putString("emailAddress", accountSettings.getAddress());
        extras.putString("emailUserName", accountSettings.getInUser());
        extras.putString("emailPassword", accountSettings.getInPassword());
        return Message.forDestinationAndAction("net.quaritor.mobicontrol.email.Processor", "apply_configuration", extras);
    }
}
