package net.quaritor.mobicontrol.BroadcastReceiver;

import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import net.quaritor.mobicontrol.CUiBroadcastReceiver;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * <h2>User Present Receiver</h2>
 * <p>
 * This receiver listens to the user unlocking/waking the user interface.
 * </p>
 */
public class UserPresentReceiver extends CUiBroadcastReceiver {
    
    @Inject
    private MessageBus messageBus;
    
    @Override
    public void onProcess(final Context context, final Intent intent) {
        // Only ACTION_USER_PRESENT is forwarded, as USER_PRESENT. Any other action is ignored.
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            messageBus.sendMessageSilently("net.quaritor.mobicontrol.USER_PRESENT");
        }
    }
}
