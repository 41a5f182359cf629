/*
 * Passes the number of each outgoing call to listeners inside the app through
 * LocalBroadcastManager, as an intent with its own action, a number extra and a fixed category.
 * Emergency numbers are never passed on.
 */
package net.quaritor.mobicontrol.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;

public class OutgoingCallReceiver extends BroadcastReceiver {

    /**
     * The action and extra names are the contract that in-app listeners must use to read the
     * number.
     */
    public static final String ACTION_OUTGOING_CALL = "net.quaritor.mobicontrol.BroadcastReceiver.INTENT_OUTGOING_CALL";
    public static final String EXTRAS_OUTGOING_CALL = "net.quaritor.mobicontrol.BroadcastReceiver.INTENT_OUTGOING_CALL.EXTRAS_OUTGOING_CALL";
    @Inject
    private Logger logger;
    @Inject
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseApplication.getInjector().injectMembers(this);
        logger.debug("[OutgoingCallReceiver][receive] - intent=%s", intent);

    	if (intent.getAction().equals(android.content.Intent.ACTION_NEW_OUTGOING_CALL)) {
    		String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    		notifyCallPolicy(phoneNumber);
    	}
    }    

	/**
	 * LocalBroadcastManager.sendBroadcast returns true only when some registered receiver matched;
	 * onReceive discards that result.
	 */
	private boolean notifyCallPolicy(String phoneNumber) {
		boolean sendResult = false;
		
		// Nothing is sent if injection left the manager null or the number is an emergency number.
		if (localBroadcastManager != null && !PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
			Intent outgoingCallIntent = new Intent(ACTION_OUTGOING_CALL);
			outgoingCallIntent.putExtra(EXTRAS_OUTGOING_CALL, phoneNumber);
			// A listener's filter must also declare this category, or the intent will not match
			// it.
			outgoingCallIntent.addCategory("net.quaritor.mobicontrol");
			sendResult = localBroadcastManager.sendBroadcast(outgoingCallIntent);
		}
		
		return sendResult;
	}

}
