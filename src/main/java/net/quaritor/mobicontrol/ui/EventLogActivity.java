package net.quaritor.mobicontrol.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.google.inject.Inject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;

/**
 * Lists the events of the agent's {@link EventJournal}, newest first: time, level and text.
 */
public class EventLogActivity extends ListActivity {

    @Inject
    private EventJournal eventJournal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.getInjector().injectMembers(this);
        setContentView(R.layout.text_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final List<String> lines = new ArrayList<String>();
        final DateFormat format = android.text.format.DateFormat.getTimeFormat(this);
        for (EventJournal.Event event : eventJournal.getEvents()) {
            lines.add(format.format(event.getDate()) + "  " + event.getLevel() + "  " + event.getMessage());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }
}
