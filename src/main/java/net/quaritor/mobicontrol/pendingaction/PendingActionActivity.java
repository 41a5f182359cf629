/*
 * Shows the pending actions as a list and keeps it in step with the manager. It closes itself
 * whenever the list is or becomes empty, and it refreshes on resume, after each tap and on a
 * refresh message from the message bus. An agent-wipe message closes it. Tapping a row sends that
 * action's message on the bus, and Back is ignored while any blocking action is pending.
 */
package net.quaritor.mobicontrol.pendingaction;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;

/**
 * Activity that lists an arbitrary number of pending actions
 * that might be required from the user.
 */
public class PendingActionActivity extends ListActivity implements MessageListener {

    @Inject
    private MessageBus messageBus;

    @Inject
    private Logger logger;

    @Inject
    private PendingActionManager pendingActionManager;

    private PendingActionAdapter adapter;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Fills the @Inject fields; this must come before any of them is read below.
        BaseApplication.getInjector().injectMembers(this);

        // With nothing to show, the activity closes at once without building the list or
        // registering bus listeners.
        if (pendingActionManager.getPendingActions().isEmpty()) {
            finish();
            return;
        }

        setContentView(R.layout.notifications_list);
        adapter = new PendingActionAdapter(this, pendingActionManager);
        logger.debug("[PendingActionActivity][onCreate] pending actions=%s, savedState = %s", adapter.getCount(), savedState);
        setListAdapter(adapter);

        // Registered here and removed in onDestroy; receive handles both destinations.
        messageBus.registerListener("net.quaritor.mobicontrol.policy.messagebus.refresh.pending.list", this);
        messageBus.registerListener("net.quaritor.mobicontrol.agentWipe", this);
    }

    @Override
    protected void onResume() {
        logger.warn("[PendingActionActivity][onResume] %s", this);
        super.onResume();

        if (pendingActionManager.getPendingActions().isEmpty()) {
            finish();
            return;
        }

        refreshActivity();
    }

    @Override
    protected void onDestroy() {
        logger.warn("[PendingActionActivity][onDestroy] %s", this);
        super.onDestroy();
        messageBus.unregisterListener("net.quaritor.mobicontrol.policy.messagebus.refresh.pending.list", this);
        messageBus.unregisterListener("net.quaritor.mobicontrol.agentWipe", this);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        PendingAction pendingAction = (PendingAction) list.getItemAtPosition(position);
        // The send is not awaited: the list is refreshed straight away, and an action that stays
        // pending simply stays listed.
        messageBus.sendMessageSilently(pendingAction.getMessage());

        // Let's assume it succeeded anyway
        refreshActivity();
    }

    @Override
    public void receive(Message message) throws MessageListenerException {
        logger.debug("[PendingActionActivity][receive] Received %s", message);

        if (message.isSameDestination("net.quaritor.mobicontrol.agentWipe")) {
            safeFinishActivity();
        } else if (message.isSameDestination("net.quaritor.mobicontrol.policy.messagebus.refresh.pending.list")) {
            // Posts the refresh to the UI thread so the adapter is reloaded and notified there, as
            // list views require.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshActivity();
                }
            });
        }
    }

    private void refreshActivity() {
        // Reloads the adapter's data, then notifies the ListView; if the manager then reports
        // nothing pending, the activity closes.
        adapter.refreshPendingActions();
        adapter.notifyDataSetChanged();

        if (!pendingActionManager.hasPendingActions()) {
            safeFinishActivity();
        }
    }

    private void safeFinishActivity() {
        // Posting finish through runOnUiThread lets receive call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is consumed silently while a blocking action remains, so the user can't dismiss the
        // list.
        if (!pendingActionManager.hasAnyBlockingAction()) {
            super.onBackPressed();
        }
    }
}
