/*
 * Shows a snapshot of the manager's enabled pending actions, one two-line row each with the title
 * over the description. The snapshot changes only when refreshPendingActions is called.
 */
package net.quaritor.mobicontrol.pendingaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the enabled pending actions, title and description, for {@link PendingActionActivity}.
 */
public class PendingActionAdapter extends BaseAdapter {

    private final Context context;
    private final PendingActionManager pendingActionManager;
    /**
     * Replaced, never mutated, by each refresh, and filled by the constructor's first refresh.
     */
    private List<PendingAction> pendingActions = new ArrayList<PendingAction>();

    public PendingActionAdapter(Context context, PendingActionManager pendingActionManager) {
        this.context = context;
        this.pendingActionManager = pendingActionManager;
        refreshPendingActions();
    }

    /**
     * Takes a fresh copy from the manager. The adapter does not call notifyDataSetChanged itself,
     * so the caller has to call it for the list to redraw.
     */
    public void refreshPendingActions() {
        pendingActions = pendingActionManager.getEnabledPendingActions();
    }

    @Override
    public int getCount() {
        return pendingActions.size();
    }

    @Override
    public Object getItem(int position) {
        return pendingActions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id does not follow an action across refreshes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled convertView is reused as it is. attachToRoot is false because the list
            // view adds the row itself.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        PendingAction pendingAction = pendingActions.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(pendingAction.getTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(pendingAction.getDescription());
        return view;
    }
}
