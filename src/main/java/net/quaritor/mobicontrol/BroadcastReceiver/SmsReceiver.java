/*
 * Picks out incoming SMS messages whose body starts with the %MC% header and shows their text as
 * notifications. Each PDU from the SMS_RECEIVED extras is parsed. Matching ones lose the header,
 * are trimmed, and each gets a journal event and a notification that opens Main. The rest are kept
 * as raw PDUs. When no other PDUs remain, the ordered broadcast is aborted so later receivers
 * never see it. Missing extras or a missing pdus entry raise an exception.
 */
package net.quaritor.mobicontrol.BroadcastReceiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.google.inject.Inject;

import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.CUiBroadcastReceiver;
import net.quaritor.mobicontrol.annotation.Permission;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.notification.NotificationMessage;
import net.quaritor.mobicontrol.notification.NotificationMessageManager;
import net.quaritor.mobicontrol.ui.Main;

@Permission(
        id = Manifest.permission.RECEIVE_SMS,
        target = BroadcastReceiver.class)
public class SmsReceiver extends CUiBroadcastReceiver {
    private static final String SMS_HEADER_PATTERN = "%MC%";
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String INTENT_PARAM = "pdus";
    /**
     * Stored on each call so processSmsMessage can reach resources; it must be set before any
     * message is processed.
     */
    private Context context;

    @Inject
    private Logger logger;
    @Inject
    private EventJournal journal;
    @Inject
    private NotificationMessageManager notificationMessageManager;

    @Override
    public void onProcess(Context context, Intent intent) throws Exception {
        this.context = context;
        if (intent.getAction().equals(SMS_RECEIVED)) {
            Bundle bundle = intent.getExtras();
            // The bundle check and the pdus check throw different exception types, so callers see
            // which part was missing.
            if (bundle == null) {
                throw new InvalidAlgorithmParameterException("sms bundle is null");
            } else {
                Object[] pdus = (Object[]) bundle.get(INTENT_PARAM);
                if (pdus != null) {
                    List<Message> messages = new ArrayList<>();
                    List<Object> otherMessages = getMessages(messages, pdus);

                    for (Message message : messages) {
                        processSmsMessage(message);
                    }

                    // Logged whenever at least one PDU was ours and none were foreign, which is
                    // the case that aborts the broadcast below.
                    if (!messages.isEmpty() && otherMessages.isEmpty()) {
                        logger.error("our messages [%s] other messsages[%d]. broadcasting cancelled so other messages never will be processed !!!", messages.size(), otherMessages.size());
                    }
                    // It is all or nothing: a single foreign PDU leaves the broadcast running, our
                    // own PDUs included. An empty pdus array also aborts it.
                    if (otherMessages.isEmpty()) {
                        abortBroadcast();
                    }
                } else {
                    throw new IllegalStateException("sms pdus is null");
                }
            }
        }
    }

    private void processSmsMessage(Message message) {
        logger.info("receive new sms [%s]", message);

        // The journal records a fixed localized string, not the message text.
        String event = context.getResources()
                .getString(R.string.str_eventlog_sms_received);
        journal.infoEvent(event);

        // The notification carries the stripped text and an intent for the Main screen.
        NotificationMessage notificationMessage = NotificationMessage.builder()
                .withMessage(message.getText())
                .withIntent(new Intent(context, Main.class))
                .withDefaultId()
                .shouldCancelPrevious()
                .shouldAutoCancel()
                .build();

        notificationMessageManager.publish(notificationMessage);

        logger.info("receive new sms ---");
    }


    /**
     * Fills msgs as an output list with our messages and returns the untouched raw PDUs that did
     * not match.
     */
    private static List<Object> getMessages(List<Message> msgs, Object[] pdus) {
        List<Object> otherMessages = new ArrayList<Object>();
        for (Object obj : pdus) {
            SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) obj);
            String messageBody = smsMessage.getMessageBody();
            // A null body, which SmsMessage can return, goes to the other list and is never parsed
            // as ours.
            if (messageBody != null && isOurMassage(messageBody)) {
                // The four-character header is cut off and the rest trimmed, so "%MC% lock now "
                // becomes "lock now".
                msgs.add(new Message(messageBody.substring(SMS_HEADER_PATTERN.length()).trim(), smsMessage));
            } else
                otherMessages.add(obj);
        }
        return otherMessages;
    }

    /**
     * The prefix test is case-sensitive, so "%mc%" does not match.
     */
    private static boolean isOurMassage(String message) {
        return message.startsWith(SMS_HEADER_PATTERN);
    }

    /**
     * Pairs the stripped text with the parsed SmsMessage, which toString uses to show the sender
     * address.
     */
    static class Message {
        private final String text;
        private final SmsMessage message;

        Message(String text, SmsMessage message) {
            this.text = text;
            this.message = message;
        }

        public String getText() {
            return text;
        }

        public SmsMessage getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("Sms Message from[%s] body[%s]", getMessage().getDisplayOriginatingAddress(), getText());
        }
    }
}
