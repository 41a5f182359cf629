/*
 * Starts modal screens from any context and counts how many instances of each screen class are
 * alive. ModalActivity reports its creation and destruction through the two package-private
 * callbacks. isModalActivityOpen checks the resulting map. All map access is synchronized on this
 * singleton.
 */
package net.quaritor.mobicontrol.modalactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Starts the {@link ModalActivity} screens (dialogs that ask the user for something) from any
 * context and keeps track of which of them are open.
 */
@Singleton
public class ModalActivityManager {

    private final Logger logger;
    /**
     * Maps a class name to its live instance count. An entry is removed when its count reaches
     * zero, so containsKey means at least one instance is open.
     */
    private final Map<String, Integer> openActivities = new HashMap<String, Integer>();

    @Inject
    public ModalActivityManager(Logger logger) {
        this.logger = logger;
    }

    public void startModalActivity(Context context, Intent intent) {
        // Starting an activity from a non-Activity context, such as a service, requires NEW_TASK
        // on Android. From an Activity, the new screen stays in the caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        logger.debug("[ModalActivityManager][startModalActivity] %s", intent);
        context.startActivity(intent);
    }

    /**
     * True while the activity the intent names is open.
     */
    public synchronized boolean isModalActivityOpen(Intent intent) {
        // Matches on the explicit component's class name only. An implicit intent, with no
        // component, always reports false.
        return intent != null && intent.getComponent() != null && openActivities.containsKey(intent.getComponent().getClassName());
    }

    synchronized void onModalActivityCreated(ModalActivity activity) {
        String name = activity.getClass().getName();
        Integer count = openActivities.get(name);
        // For example, two instances of the same dialog class created one after the other leave a
        // count of 2.
        openActivities.put(name, count == null ? 1 : count + 1);
    }

    synchronized void onModalActivityDestroyed(ModalActivity activity) {
        String name = activity.getClass().getName();
        Integer count = openActivities.get(name);
        // A count of 2 drops to 1 and then the entry is removed. A destroy with no recorded create
        // also just removes the entry.
        if (count == null || count <= 1) {
            openActivities.remove(name);
        } else {
            openActivities.put(name, count - 1);
        }
    }
}
