/*
 * Enforces incoming and outgoing call lists. On the post-startup message it registers a call-state
 * listener and a local receiver that captures the outgoing number. On a ringing or off-hook state,
 * when the matching list is not reported empty, the listener silences the ringer and checks the
 * number with isCallAllowed. A disallowed call is ended through TelecomManager and reported to the
 * notifier, and the ringer mode is then restored. The policy is swapped in with updatePolicy.
 * outgoingNumber is shared state: the receiver must store it before the off-hook state, or the
 * outgoing call is not checked.
 */
package net.quaritor.mobicontrol.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.annotation.Permission;
import net.quaritor.mobicontrol.annotation.Permissions;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

@SubscribeTo(destinations = "net.quaritor.mobicontrol.lifecycle.post_startup")
@Permissions(value = {
        @Permission(id = "android.permission.MODIFY_AUDIO_SETTINGS", target = AudioManager.class),
        @Permission(id = "android.permission.ANSWER_PHONE_CALLS", target = TelecomManager.class),
        @Permission(id = "android.permission.READ_PHONE_STATE", target = TelephonyManager.class)
})
public class CallPolicyManager implements MessageListener
{
    private static final String TAG = "CallPolicyManager";

    private final Logger logger;
    private final AudioManager audioManager;
    private final CallPolicyNotifier notifier;
    private Handler handler;
    // Written by OutCallReceiver and read by the listener on the off-hook state, which resets it
    // to "" afterwards. Null or empty means no outgoing number is waiting to be checked.
    private String outgoingNumber = "";

    private LocalBroadcastManager localBroadcastManager;
    private TelephonyManager telephonyManager;
    private TelecomManager telephonyService;
    // Volatile, so a policy set by updatePolicy on one thread is seen by listener callbacks on
    // another. It starts as CallPolicy.empty(), so checks can run before any policy is applied.
    private volatile CallPolicy callPolicy = CallPolicy.empty();

    @Inject
    CallPolicyManager(final Context context, final Logger logger, final CallPolicyNotifier notifier, final Handler handler,
                      final LocalBroadcastManager localBroadcastManager)
    {
        this.logger = logger;
        this.notifier = notifier;
        this.handler = handler;
        this.localBroadcastManager = localBroadcastManager;
        // The three system services are looked up once here and used later by receive and by the
        // listener.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyService = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // Sets only the policy; logger, services, handler and broadcast manager stay null.
    @VisibleForTesting
    CallPolicyManager(final CallPolicy callPolicy)
    {
        logger = null;
        audioManager = null;
        this.notifier = null;
        this.callPolicy = callPolicy;
    }

    // Replaces the whole policy reference, and the next check reads the new one.
    // CallPolicyProcessor passes the stored policy on apply and CallPolicy.empty() on wipe.
    public void updatePolicy(final CallPolicy policy)
    {
        callPolicy = policy;
    }

    // Emergency numbers are always allowed. For an incoming call, a null number is refused when
    // either incoming list mode is set; black-list mode refuses a listed number and white-list
    // mode refuses an unlisted one. Anything else is allowed. Example: in incoming white-list
    // mode, a number not in the list returns false, while the same number in black-list mode
    // returns true.
    public boolean isCallAllowed(final String number, final boolean incoming)
    {
        boolean isAllowed = true;

        // The emergency test comes first, so emergency numbers skip every list check and the debug
        // log.
        if (!PhoneNumberUtils.isEmergencyNumber(number))
        {
            logger.debug("[CallPolicyManager][isCallAllowed] number is {%s}", number);

            if (incoming)
            {
                // The unknown-number rule is checked before the list lookups, so a null number
                // never reaches containsIncomingNumber.
                if (isNumberUnknownAndThereIsBlockedListOrWhiteList(number))
                {
                    isAllowed = false;
                }
                else if (callPolicy.isIncomingModeBlackList() && callPolicy.containsIncomingNumber(number))
                {
                    // is black and in the black list
                    isAllowed = false;
                }
                else if (callPolicy.isIncomingModeWhiteList() && !callPolicy.containsIncomingNumber(number))
                {
                    // is white and not in the white list
                    isAllowed = false;
                }
            }
            else
            {
                // Outgoing calls use the outgoing mode and list in the same way, with no special
                // rule for a null number.
                if (callPolicy.isOutgoingModeBlackList() && callPolicy.containsOutgoingNumber(number))
                {
                    isAllowed = false;
                }
                else if (callPolicy.isOutgoingModeWhiteList() && !callPolicy.containsOutgoingNumber(number))
                {
                    isAllowed = false;
                }
            }
        }

        return isAllowed;
    }

    // True only when the number is null and the incoming mode is white-list or black-list.
    private boolean isNumberUnknownAndThereIsBlockedListOrWhiteList(final String number)
    {
        return (callPolicy.isIncomingModeWhiteList() || callPolicy.isIncomingModeBlackList()) && (number == null);
    }

    @Override
    public void receive(final Message message) throws MessageListenerException
    {
        // Registration runs on the handler's thread rather than the caller's. Each message
        // received registers another listener and another receiver.
        handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                // LISTEN_CALL_STATE makes the telephony service call onCallStateChanged for each
                // call-state change.
                telephonyManager.listen(new CallPolicyListener(), PhoneStateListener.LISTEN_CALL_STATE);
                // Only local broadcasts with this action and this category reach OutCallReceiver,
                // which takes the outgoing number from them.
                IntentFilter intentFilter = new IntentFilter("net.quaritor.mobicontrol.BroadcastReceiver.INTENT_OUTGOING_CALL");
                intentFilter.addCategory("net.quaritor.mobicontrol");
                localBroadcastManager.registerReceiver(new OutCallReceiver(), intentFilter);
            }
        });
    }

    private class CallPolicyListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(final int state, final String incomingNumber)
        {
            // Returns before the ringer is touched for idle and other states, and for ringing or
            // off-hook when the matching list is reported empty.
            if (!isCallPolicyEnabled(state))
            {
                logger.debug("[%s][onCallStateChanged] no [%d] call policy not enabled", getClass(), state);
                return;
            }

            // The previous ringer mode is saved and the phone is kept silent while the call is
            // judged. The finally block restores the mode even if processing throws.
            final int preMode = audioManager.getRingerMode();
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            try
            {
                switch (state)
                {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // A null incoming number is replaced with "<unknown>", so on this path
                        // isCallAllowed sees a string and not null.
                        String phoneNumber = (incomingNumber == null) ? "<unknown>" : incomingNumber;
                        processIncomingCall(phoneNumber);
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Only a number captured earlier by OutCallReceiver is checked here.
                        // Clearing it afterwards stops a later off-hook state from checking the
                        // same number again.
                        if (outgoingNumber != null && outgoingNumber.length() > 0)
                        {
                            processOutgoingCall(outgoingNumber);

                            outgoingNumber = "";
                        }
                        break;
                    default:
                        break;
                }
            }
            finally
            {
                audioManager.setRingerMode(preMode);
            }
        }

        /**
         * Example: an off-hook state needs isOutgoingNumberEmpty() to be false, and a ringing
         * state needs isIncomingNumberEmpty() to be false. Every other state returns false.
         */
        public boolean isCallPolicyEnabled(final int state)
        {
            return ((state == TelephonyManager.CALL_STATE_OFFHOOK) && !callPolicy.isOutgoingNumberEmpty()) ||
                    ((state == TelephonyManager.CALL_STATE_RINGING) && !callPolicy.isIncomingNumberEmpty());
        }
    }

    private void processIncomingCall(final String incomingNumber)
    {
        logger.debug("Incoming call, number:" + incomingNumber);

        if (!isCallAllowed(incomingNumber, true))
        {
            try
            {
                logger.debug("Blocking incoming call, number:" + incomingNumber);
                // The notifier runs only if endCall returned. A SecurityException skips the
                // notification and is only logged.
                telephonyService.endCall();
                notifier.notify(true, incomingNumber, callPolicy);
            }
            catch (SecurityException ex)
            {
                logger.error(ex.getMessage());
            }
        }
    }

    // Same flow as incoming calls, but isCallAllowed is given false and the notifier is told the
    // call was outgoing. If endCall throws SecurityException, the notification is skipped.
    private void processOutgoingCall(final String outgoingNumber)
    {
        logger.debug("Outgoing call, number:" + outgoingNumber);

        if (!isCallAllowed(outgoingNumber, false))
        {
            try
            {
                logger.debug("Blocking outgoing call, number:" + outgoingNumber);
                telephonyService.endCall();
                notifier.notify(false, outgoingNumber, callPolicy);
            }
            catch (SecurityException ex)
            {
                logger.error(ex.getMessage());
            }
        }
    }

    // Copies the outgoing number from the broadcast extra into outgoingNumber. A missing extra
    // stores null, and the listener then ignores it.
    private class OutCallReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            logger.debug("[%s][onReceive] - intent = %s", TAG, intent);
            if (intent.getAction().equals("net.quaritor.mobicontrol.BroadcastReceiver.INTENT_OUTGOING_CALL"))
            {
                outgoingNumber = intent.getStringExtra("net.quaritor.mobicontrol.BroadcastReceiver.INTENT_OUTGOING_CALL.EXTRAS_OUTGOING_CALL");
                logger.debug("[%s][onReceive] Outgoing number: %s", TAG, outgoingNumber);
            }
        }
    }
}
