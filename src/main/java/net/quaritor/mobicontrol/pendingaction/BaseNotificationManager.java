/*
 * Holds the context, logger and pending action manager that policy notification managers share,
 * and hands them to subclasses through protected getters.
 */
package net.quaritor.mobicontrol.pendingaction;

import android.content.Context;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Base of the classes that add and remove the pending actions of one policy.
 */
public abstract class BaseNotificationManager {

    private final Context context;
    private final Logger logger;
    private final PendingActionManager pendingActionManager;

    /**
     * Checks context and pendingActionManager with Assert.notNull but leaves logger unchecked, so
     * a subclass gets whatever logger was passed, null included.
     */
    protected BaseNotificationManager(Context context, Logger logger, PendingActionManager pendingActionManager) {
        Assert.notNull(context, "context parameter can't be null.");
        Assert.notNull(pendingActionManager, "pendingActionManager parameter can't be null.");

        this.context = context;
        this.logger = logger;
        this.pendingActionManager = pendingActionManager;
    }

    protected Context getContext() {
        return context;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected PendingActionManager getPendingActionManager() {
        return pendingActionManager;
    }
}
