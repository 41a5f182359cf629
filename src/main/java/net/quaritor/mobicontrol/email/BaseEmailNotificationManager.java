/*
 * Manages email pending-action notifications. The add, refresh and remove methods only post
 * messages to a handler bound to the main looper, so changes to the pending-action store run later
 * on the main thread, in the order they were posted. Enabling or disabling works through priority:
 * enabling sets the type's priority, disabling sets -1, and a priority of 0 or more counts as
 * enabled. Removals also send a local broadcast so local receivers can react. Subclasses turn a
 * settings object into a pending action when an add message is handled.
 */
package net.quaritor.mobicontrol.email;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.pendingaction.BaseNotificationManager;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

public abstract class BaseEmailNotificationManager extends BaseNotificationManager {
    public static final String ACTION_NOTIFICATION_REMOVE = "net.quaritor.mobicontrol.policy.messagebus.remove";
    public static final String ACTION_NOTIFICATION_REMOVE_ALL = "net.quaritor.mobicontrol.policy.messagebus.removeAll";
    public static final String EXTRAS_NOTIFICATION_REMOVE = "emailSettingsId";

    /**
     * Message codes for the handler's what field. They only need to differ from each other,
     * because the callback returns false for any other code.
     */
    private static final int MSG_ADD_NOTIFICATION = 182116064;
    private static final int MSG_REMOVE_NOTIFICATION = 182116065;
    private static final int MSG_REMOVE_ALL_NOTIFICATION = 182116066;
    private static final int MSG_REFRESH_NOTIFICATION = 182116067;

    /**
     * Bound to the main looper, so the callback runs on the main thread whichever thread posts the
     * message.
     */
    private final NotificationHandler notificationHandler = new NotificationHandler();
    private final LocalBroadcastManager localBroadcastManager;


    protected BaseEmailNotificationManager(Context context,
                                           Logger logger,
                                           PendingActionManager pendingActionManager,
                                           LocalBroadcastManager localBroadcastManager) {

        super(context, logger, pendingActionManager);
        this.localBroadcastManager = localBroadcastManager;
    }

    public List<PendingAction> enumEmailPendingActions(PendingActionType pendingActionType) {
        return getPendingActionManager().getPendingActionsByType(pendingActionType);
    }

    /**
     * Changes only the first pending action whose id matches ignoring case, and does nothing if
     * none matches. The priority is changed on that object, and a refresh is then queued so the
     * store replaces its copy with it.
     */
    public void setEnabledNotification(String id, PendingActionType pendingActionType, boolean enable) {
        final List<PendingAction> pendingActions = getPendingActionManager().getPendingActions();
        for (PendingAction pa : pendingActions) {
            if (pa.getId().equalsIgnoreCase(id)) {
                if (enable) {
                    pa.modifyPriority(pendingActionType.getPriority());
                    getLogger().warn("--> Enabled pending action for Account {id=%s}\n\t%s", id, pa);
                } else {
                    // -1 is the disabled marker: isEnabledNotification treats any negative
                    // priority as disabled.
                    pa.modifyPriority(-1);
                    getLogger().warn("--> Disabled pending action for Account {id=%s}\n\t%s", id, pa);
                }
                refreshNotification(pa);
                break;
            }
        }
    }

    /**
     * Checks only the first case-insensitive id match. If there is no match it returns false; a
     * priority of -1 gives false and 0 gives true.
     */
    public boolean isEnabledNotification(String id) {
        boolean enabled = false;
        final List<PendingAction> pendingActions = getPendingActionManager().getPendingActions();
        for (PendingAction pa : pendingActions) {
            if (pa.getId().equalsIgnoreCase(id)) {
                if (pa.getPriority() >= 0) {
                    enabled = true;
                }
                break;
            }
        }
        return enabled;
    }

    /**
     * Returns at once. The settings object is turned into a pending action later, on the main
     * thread, by the subclass's createPendingAction.
     */
    public void addNotification(Object settings) {
        notificationHandler.sendMessage(Message.obtain(notificationHandler, MSG_ADD_NOTIFICATION, settings));
    }

    public void refreshNotification(PendingAction pendingAction) {
        notificationHandler.sendMessage(Message.obtain(notificationHandler, MSG_REFRESH_NOTIFICATION, pendingAction));
    }

    public void removeNotification(String accountId) {
        notificationHandler.sendMessage(Message.obtain(notificationHandler, MSG_REMOVE_NOTIFICATION, accountId));
    }

    public void removeAllNotifications(PendingActionType pendingActionType) {
        notificationHandler.sendMessage(Message.obtain(notificationHandler, MSG_REMOVE_ALL_NOTIFICATION, pendingActionType));
    }

    // ====================================================================
    // internal
    // ====================================================================

    private class NotificationHandler extends Handler {
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("BC_IMPOSSIBLE_CAST")
        private NotificationHandler() {
            // Returns true for the four known codes. For any other code it returns false, so the
            // Handler's own handleMessage runs instead.
            super(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    boolean processed;
                    switch (msg.what) {
                        case MSG_ADD_NOTIFICATION:
                            processed = true;
                            processAddNotification(msg.obj);
                            break;

                        case MSG_REMOVE_NOTIFICATION:
                            processed = true;
                            // A null obj here throws NullPointerException on the main thread.
                            processRemoveNotification(msg.obj.toString());
                            break;

                        case MSG_REMOVE_ALL_NOTIFICATION:
                            processed = true;
                            processRemoveAllNotifications((PendingActionType) msg.obj);
                            break;

                        case MSG_REFRESH_NOTIFICATION:
                            processed = true;
                            processRefreshNotification((PendingAction) msg.obj);
                            break;

                        default:
                            processed = false;
                            break;
                    }
                    return processed;
                }
            });
        }
    }

    private void processRemoveNotification(String id) {
        // The id is parsed and re-formatted as a UUID string. An id that is not in UUID form
        // throws IllegalArgumentException, and then neither the delete nor the broadcast happens.
        getPendingActionManager().deleteById(UUID.fromString(id).toString());

        final Intent intent = new Intent(ACTION_NOTIFICATION_REMOVE);
        // The broadcast carries the id exactly as it was passed in, not the re-formatted form.
        intent.putExtra(EXTRAS_NOTIFICATION_REMOVE, id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void processRemoveAllNotifications(PendingActionType pendingActionType) {
        getPendingActionManager().deleteByType(pendingActionType);

        // The remove-all broadcast carries no extras; receivers get only the action.
        final Intent intent = new Intent(ACTION_NOTIFICATION_REMOVE_ALL);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void processAddNotification(Object settings) {
        getPendingActionManager().add(createPendingAction(getContext(), settings));
    }

    private void processRefreshNotification(PendingAction pendingAction) {
        // Replace the stored pending action with the given one so its current priority is kept.
        getPendingActionManager().deleteById(pendingAction.getId());
        // The delete must come first. The new action has the same id, so deleting after the add
        // would also remove the action just added.
        getPendingActionManager().add(pendingAction);
    }

    protected abstract PendingAction createPendingAction(Context context, Object settings);

    protected abstract net.quaritor.mobicontrol.messagebus.Message createPendingMessage(Object settings);

}
