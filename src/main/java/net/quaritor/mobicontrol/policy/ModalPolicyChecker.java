package net.quaritor.mobicontrol.policy;

import android.content.Context;
import android.content.Intent;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.modalactivity.ModalActivityManager;

/**
 * A {@link PolicyChecker} that asks the user through a modal screen; the user's action is pending
 * while the screen it opened last is open.
 */
public abstract class ModalPolicyChecker implements PolicyChecker {

    private final ModalActivityManager modalActivityManager;
    private final Logger logger;
    private Intent lastIntent;

    protected ModalPolicyChecker(ModalActivityManager modalActivityManager, Logger logger) {
        this.modalActivityManager = modalActivityManager;
        this.logger = logger;
    }

    @Override
    public boolean isUserActionPending() {
        return modalActivityManager.isModalActivityOpen(lastIntent);
    }

    protected void startModalDialog(Context context, Intent intent) {
        lastIntent = intent;
        modalActivityManager.startModalActivity(context, intent);
    }

    protected Logger getLogger() {
        return logger;
    }

    protected ModalActivityManager getModalActivityManager() {
        return modalActivityManager;
    }
}
