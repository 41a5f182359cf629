/*
 * Builds a fixed list of text rows, one for each mount the SD card manager reports, in the form
 * "mount point : state", and serves them to a spinner through BaseAdapter. The constructor does
 * all the reading, and getView only renders the row at a position into a TextView. A change in
 * mounts therefore shows only once a new adapter is made. A failure while listing is logged and
 * does not stop construction.
 */
package net.quaritor.mobicontrol.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.sdcard.SdCardMount;

/**
 * Debug screen list of the SD card mounts the {@link SdCardManager} knows, each with its state.
 * Rows carry the given row view id; the list is read once, when the adapter is made.
 */
public class SdCardSpinnerAdapter extends BaseAdapter {
    private final Context context;
    private final int rowViewId;
    private final List<String> rows = new ArrayList<String>();

    public SdCardSpinnerAdapter(final Context context, final int spinnerId, final int rowViewId,
                                final SdCardManager sdCardManager, final Logger logger) {
        this.context = context;
        this.rowViewId = rowViewId;
        // A null manager skips listing entirely, so the list falls through to the placeholder row
        // below.
        if (sdCardManager != null) {
            try {
                for (SdCardMount mount : sdCardManager.getMounts()) {
                    rows.add(mount.getMountPoint() + " : " + mount.getState());
                }
            } catch (Exception e) {
                logger.error("[SdCardSpinnerAdapter] cannot list the SD card mounts of spinner " + spinnerId, e);
            }
        }
        // This keeps getCount at least 1, so the spinner always has a row to show.
        if (rows.isEmpty()) {
            rows.add("No SD card");
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Using the position as the id holds because the list never changes after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView. Id, padding and text are set on
        // every call, so a reused row keeps nothing from its previous position.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setId(rowViewId);
        view.setPadding(8, 8, 8, 8);
        view.setText(rows.get(position));
        return view;
    }
}
