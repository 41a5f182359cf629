/*
 * Acts as an invisible routing step. Each time it resumes, it asks the manager for the first
 * auto-start action and, if there is one, sends that action's message on the bus; otherwise it
 * opens PendingActionActivity. It finishes right after dispatching, so it never stays on screen.
 */
package net.quaritor.mobicontrol.pendingaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import javax.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * A placeholder activity that is responsible for checking pending actions and dispatching
 * them to either {@link PendingActionActivity}, that presents pending actions UI to user or
 * simply launch autoStart action.
 */
public class PendingActionUiDispatcher extends Activity {

    @Inject
    private MessageBus messageBus;

    @Inject
    private PendingActionManager pendingActionManager;

    @Inject
    private Logger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are injected here so that onResume, which runs after onCreate, can use them.
        BaseApplication.getInjector().injectMembers(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.warn("[PendingActionUiDispatcher][onResume]");

        dispatchPendingAction();
        // Finishes unconditionally, so each resume dispatches once and the activity then leaves
        // the back stack.
        finish();
    }

    private void dispatchPendingAction() {
        logger.info("[PendingActionUiDispatcher][dispatchPendingAction] %s", pendingActionManager.getPendingActions());
        PendingAction firstPoppingAction = pendingActionManager.getFirstAutostartAction();
        // A null result means no auto-start action, so the full list is opened instead; that
        // activity closes itself if nothing is pending.
        if (firstPoppingAction != null) {
            logger.warn("[PendingActionUiDispatcher][dispatchPendingAction] Starting action %s", firstPoppingAction);
            startFirstPendingAction(firstPoppingAction);
        } else {
            logger.warn("[PendingActionUiDispatcher][dispatchPendingAction] Starting activity");
            startPendingActionActivity();
        }
    }

    private void startPendingActionActivity() {
        Intent pendingActionActivity = new Intent(this, PendingActionActivity.class);
        startActivity(pendingActionActivity);
    }

    private void startFirstPendingAction(PendingAction action) {
        // Repeats the null check already made by the caller.
        if (action != null) {
            messageBus.sendMessageSilently(action.getMessage());
        }
    }
}
