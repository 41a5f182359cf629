/*
 * Manages the terms-and-conditions pending action. showTcNotification adds a TcPendingAction whose
 * message targets the PENDING_ACTION_TC destination, and removeTcNotification deletes pending
 * actions of TC type. The class is subscribed to that same destination, so receive runs when that
 * message is delivered and starts the activity given by TcManager's intent provider.
 */
package net.quaritor.mobicontrol.tnc;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.Messages;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.pendingaction.BaseNotificationManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * Adds and removes the T&C pending action and opens {@link TcActivity} when the user acts on it.
 */
@SubscribeTo(destinations = Messages.Destinations.PENDING_ACTION_TC)
public class TcNotificationManager extends BaseNotificationManager implements MessageListener {

    @Inject
    public TcNotificationManager(Context context, Logger logger, PendingActionManager pendingActionManager) {
        super(context, logger, pendingActionManager);
    }

    public void showTcNotification() {
        getPendingActionManager().add(new TcPendingAction(getContext()));
    }

    public void removeTcNotification() {
        // Deletes by type rather than by instance, so whichever TcPendingAction was added is
        // removed.
        getPendingActionManager().deleteByType(PendingActionType.TC_TYPE);
    }

    @Override
    public void receive(Message message) {
        getLogger().debug("[TcNotificationManager][receive] %s", message);
        getContext().startActivity(new TcManager.TcIntentProvider().provideIntent(getContext()));
    }
}
