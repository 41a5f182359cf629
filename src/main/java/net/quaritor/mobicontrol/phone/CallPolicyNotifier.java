/*
 * Formats a blocked-call message that includes the number. Depending on the policy's flags, it
 * shows the message as a long toast and sends it to the server as a custom event-log message.
 */
package net.quaritor.mobicontrol.phone;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Tells the user (a toast) and the server (an event log entry) about a blocked call, as the call
 * policy asks.
 */
public class CallPolicyNotifier {

    private final Context context;
    private final MessageBus messageBus;
    private final Logger logger;

    @Inject
    public CallPolicyNotifier(final Context context, final MessageBus messageBus, final Logger logger) {
        this.context = context;
        this.messageBus = messageBus;
        this.logger = logger;
    }

    public void notify(final boolean incoming, final String number, final CallPolicy callPolicy) {
        // incoming picks the incoming or the outgoing string, and the number fills that string's
        // placeholder.
        final String message = context.getString(incoming ? R.string.call_policy_incoming_blocked
                : R.string.call_policy_outgoing_blocked, number);
        // Logged every time, even when the policy asks for neither notification.
        logger.info("[CallPolicyNotifier] %s", message);
        if (callPolicy.isNotifyUser()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        if (callPolicy.isNotifyServer()) {
            messageBus.sendMessageSilently(DsMessages.forEventLogMessage(message, McEvent.CUSTOM_MESSAGE));
        }
    }
}
