package net.quaritor.mobicontrol.pendingaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.modalactivity.ModalActivityManager;

/**
 * Base of the listeners that answer a pending action's message by opening the screen where the
 * user sets the policy up.
 */
public abstract class BasePolicySetupEventListener implements MessageListener {

    private final Context context;
    private final Logger logger;
    private final ModalActivityManager modalActivityManager;

    protected BasePolicySetupEventListener(Context context, Logger logger, ModalActivityManager modalActivityManager) {
        this.context = context;
        this.logger = logger;
        this.modalActivityManager = modalActivityManager;
    }

    @Override
    public void receive(Message message) {
        logger.debug("[%s][receive] %s", getClass().getSimpleName(), message);
    }

    /**
     * An intent for the given activity, started outside of an activity, carrying the extras given;
     * where they hold the dialog intent a checker built (under "intent"), that intent's extras.
     */
    protected Intent createIntent(Class<?> activityClass, Bundle extras) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            final Intent dialogIntent = extras.getParcelable("intent");
            if (dialogIntent != null) {
                intent.putExtras(dialogIntent);
            } else {
                intent.putExtras(extras);
            }
        }
        return intent;
    }

    protected Context getContext() {
        return context;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected ModalActivityManager getModalActivityManager() {
        return modalActivityManager;
    }
}
