/*
 * Keeps the pending actions in one list guarded by the instance lock and hands callers sorted
 * copies, so no reader iterates the live list. Each change (an add, a delete that removed
 * something, or deleteAll) then refreshes the status-bar notification and sends a refresh message
 * on the bus, both outside the lock. Lockdown messages set a volatile flag that hides the
 * notification. Adding an action whose type needs a popup creates and registers the Nagger on
 * first use and then schedules its check.
 */
package net.quaritor.mobicontrol.pendingaction;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.quaritor.mobicontrol.Messages;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.notification.NotificationMessage;
import net.quaritor.mobicontrol.notification.NotificationMessageManager;

/**
 * Keeps the {@link PendingAction}s, ordered by priority. While enabled actions are pending, a
 * status-bar notification leads to them (except during lockdown, where the kiosk shows them
 * itself), and the {@link Nagger} brings their screen back from time to time.
 */
@Singleton
@SubscribeTo(destinations = "net.quaritor.mobicontrol.lockdown")
public class PendingActionManager implements MessageListener {

    /**
     * One id serves both publish and cancel, so each publish replaces the previous notification
     * and cancel removes it.
     */
    static final int NOTIFICATION_ID = 1001;

    private final Context context;
    private final MessageBus messageBus;
    private final NotificationMessageManager notificationMessageManager;
    private final Provider<Nagger> naggerProvider;
    private final Logger logger;
    /**
     * Guarded by this. Readers reach it only through getPendingActions, which copies it under the
     * lock.
     */
    private final List<PendingAction> pendingActions = new ArrayList<PendingAction>();

    private Nagger nagger;
    /**
     * Volatile because receive writes it and updateSystemNotification reads it, possibly on
     * another thread, without the lock.
     */
    private volatile boolean systemNotificationSuppressed;

    @Inject
    public PendingActionManager(Context context, MessageBus messageBus, NotificationMessageManager notificationMessageManager,
                                Provider<Nagger> naggerProvider, Logger logger) {
        this.context = context;
        this.messageBus = messageBus;
        this.notificationMessageManager = notificationMessageManager;
        this.naggerProvider = naggerProvider;
        this.logger = logger;
    }

    /**
     * All pending actions, disabled ones included, highest priority (lowest value) first.
     */
    public synchronized List<PendingAction> getPendingActions() {
        // The list is copied under the lock so that the sort and the caller's iteration never
        // touch the shared list. Collections.sort is stable, so actions with equal priority keep
        // their insertion order.
        List<PendingAction> result = new ArrayList<PendingAction>(pendingActions);
        Collections.sort(result, new Comparator<PendingAction>() {
            @Override
            public int compare(PendingAction first, PendingAction second) {
                // Sorts by ascending priority. With priorities 2 and 5 this returns -3, so the
                // priority-2 action comes first, and disabled (negative) actions sort ahead of
                // every enabled one.
                return first.getPriority() - second.getPriority();
            }
        });
        return result;
    }

    /**
     * The enabled pending actions, as the list screen shows them.
     */
    public List<PendingAction> getEnabledPendingActions() {
        // Filters the sorted copy, so the result keeps priority order. Priority 0 counts as
        // enabled and -1 does not.
        List<PendingAction> result = new ArrayList<PendingAction>();
        for (PendingAction pendingAction : getPendingActions()) {
            if (pendingAction.isEnabled()) {
                result.add(pendingAction);
            }
        }
        return result;
    }

    /**
     * Disabled actions of the type are included.
     */
    public List<PendingAction> getPendingActionsByType(PendingActionType type) {
        List<PendingAction> result = new ArrayList<PendingAction>();
        for (PendingAction pendingAction : getPendingActions()) {
            if (pendingAction.getType() == type) {
                result.add(pendingAction);
            }
        }
        return result;
    }

    public boolean hasPendingActions() {
        return !getEnabledPendingActions().isEmpty();
    }

    public boolean hasAnyBlockingAction() {
        for (PendingAction pendingAction : getEnabledPendingActions()) {
            if (pendingAction.getType().isBlocking()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the highest-priority enabled autostart action, or null when there is none.
     */
    public PendingAction getFirstAutostartAction() {
        for (PendingAction pendingAction : getEnabledPendingActions()) {
            if (pendingAction.getType().isAutoStart()) {
                return pendingAction;
            }
        }
        return null;
    }

    /**
     * Adds the action; an action with the same id, or the action of a type that is kept once
     * (an autostart type such as DEVICE_ADMIN), replaces the earlier one.
     */
    public void add(PendingAction pendingAction) {
        logger.debug("[PendingActionManager][add] %s", pendingAction);
        synchronized (this) {
            Iterator<PendingAction> iterator = pendingActions.iterator();
            while (iterator.hasNext()) {
                PendingAction existing = iterator.next();
                // The id match is exact and case-sensitive, while deleteById ignores case. For a
                // non-autostart type, two actions with different ids both stay; for an autostart
                // type, the new action removes every earlier one of that type.
                if (existing.getId().equals(pendingAction.getId())
                        || (existing.getType() == pendingAction.getType() && pendingAction.getType().isAutoStart())) {
                    iterator.remove();
                }
            }
            pendingActions.add(pendingAction);
        }
        // Runs after the lock is released, so the notification work and the bus send do not hold
        // it.
        onPendingActionsChanged();
        // Only types that need a popup wake the Nagger, which getNagger creates and registers on
        // first use.
        if (pendingAction.getType().isUiPopupRequired()) {
            getNagger().scheduleSpeedCheck(context);
        }
    }

    public void deleteByType(PendingActionType type) {
        boolean changed = false;
        synchronized (this) {
            Iterator<PendingAction> iterator = pendingActions.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getType() == type) {
                    iterator.remove();
                    changed = true;
                }
            }
        }
        // Listeners are told only when something was actually removed.
        if (changed) {
            logger.debug("[PendingActionManager][deleteByType] %s", type);
            onPendingActionsChanged();
        }
    }

    public void deleteById(String id) {
        boolean changed = false;
        synchronized (this) {
            Iterator<PendingAction> iterator = pendingActions.iterator();
            while (iterator.hasNext()) {
                // Matching ignores case. A null id matches nothing, because equalsIgnoreCase(null)
                // returns false.
                if (iterator.next().getId().equalsIgnoreCase(id)) {
                    iterator.remove();
                    changed = true;
                }
            }
        }
        if (changed) {
            logger.debug("[PendingActionManager][deleteById] %s", id);
            onPendingActionsChanged();
        }
    }

    public void deleteAll() {
        synchronized (this) {
            pendingActions.clear();
        }
        // Notifies even when the list was already empty.
        onPendingActionsChanged();
    }

    /**
     * True during lockdown: the kiosk screen shows the pending actions instead of the status bar.
     */
    public boolean isSystemNotificationSuppressed() {
        return systemNotificationSuppressed;
    }

    /**
     * Opens the pending actions (an autostart action directly) when one of them needs the user.
     */
    public void showActivityIfUiRequired() {
        // Walks the enabled actions in priority order and starts the dispatcher once, for the
        // first action that needs a popup. Nothing starts when no action does.
        for (PendingAction pendingAction : getEnabledPendingActions()) {
            if (pendingAction.getType().isUiPopupRequired()) {
                logger.debug("[PendingActionManager][showActivityIfUiRequired] %s requires UI", pendingAction);
                startActivity(PendingActionUiDispatcher.class);
                return;
            }
        }
    }

    public void showPendingActionActivity() {
        startActivity(PendingActionActivity.class);
    }

    @Override
    public void receive(Message message) {
        if (message.isSameDestination("net.quaritor.mobicontrol.lockdown")) {
            // Only the "start" action suppresses the notification, and any other action on this
            // destination lifts the suppression. Either way the notification is recomputed at
            // once.
            systemNotificationSuppressed = message.isSameAction("start");
            updateSystemNotification();
        }
    }

    private void startActivity(Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // Needed because the context is not necessarily an Activity, and starting an activity from
        // another kind of context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void onPendingActionsChanged() {
        // Updates the notification first, then sends a refresh message so that open screens reload
        // the list.
        updateSystemNotification();
        messageBus.sendMessageSilently(Message.forDestination(Messages.Destinations.REFRESH_ACTIVITY));
    }

    private void updateSystemNotification() {
        // Only enabled actions count, so a list holding nothing but disabled actions cancels the
        // notification, as lockdown does.
        if (hasPendingActions() && !systemNotificationSuppressed) {
            Intent intent = new Intent(context, PendingActionUiDispatcher.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationMessageManager.publish(NotificationMessage.builder()
                    .withMessage(context.getString(R.string.str_pending_actions_notification))
                    .withIntent(intent)
                    .withId(NOTIFICATION_ID)
                    .build());
        } else {
            notificationMessageManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Synchronized so the Nagger is created and registered as a receiver only once.
     */
    private synchronized Nagger getNagger() {
        if (nagger == null) {
            nagger = naggerProvider.get();
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED so that only this
            // app can reach it. Earlier versions lack that overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(nagger, Nagger.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(nagger, Nagger.getIntentFilter());
            }
        }
        return nagger;
    }
}
