/*
 * Keeps the pending action that asks the user to enable device administration. It removes the
 * action when the onEnabled destination arrives and adds it when onEnableCanceled arrives.
 */
package net.quaritor.mobicontrol.admin;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.pendingaction.BaseNotificationManager;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * Administration Notification Manager
 * <p/>
 * adds or removes the pending action asking the user to enable device administration
 */
@SubscribeTo(destinations = {"net.quaritor.mobicontrol.admin.onEnabled",
        "net.quaritor.mobicontrol.admin.onEnableCanceled"})
public class DeviceAdminNotificationManager extends BaseNotificationManager implements MessageListener {


    @Inject
    public DeviceAdminNotificationManager(Context context, Logger logger,
                                          PendingActionManager pendingActionManager) {

        super(context, logger, pendingActionManager);
    }

    // Adds one DeviceAdminPendingAction built with the base class's context;
    // DeviceAdmin.onDisabled and the onEnableCanceled message both call this.
    public void addNotification() {
        PendingAction pendingAction = createPendingAction(getContext());
        getPendingActionManager().add(pendingAction);
    }

    public void removeNotification() {
        // Removes pending actions by type DEVICE_ADMIN rather than by instance.
        getPendingActionManager().deleteByType(PendingActionType.DEVICE_ADMIN);
    }

    @Override
    public void receive(Message msg) throws MessageListenerException {
        if (msg.isSameDestination("net.quaritor.mobicontrol.admin.onEnabled")) {
            removeNotification();
        } else if (msg.isSameDestination("net.quaritor.mobicontrol.admin.onEnableCanceled")) {
            addNotification();
        }
    }

    private static PendingAction createPendingAction(Context context) {
        return new DeviceAdminPendingAction(context);
    }


}
