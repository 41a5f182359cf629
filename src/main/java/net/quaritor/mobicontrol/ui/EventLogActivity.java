/*
 * Turns each event of the injected EventJournal into one line, in the order getEvents returns
 * them.
 */
package net.quaritor.mobicontrol.ui;

import com.google.inject.Inject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.event.EventJournal;

/**
 * Lists the events of the agent's {@link EventJournal}, newest first: time, level and text.
 */
public class EventLogActivity extends TextListActivity {

    @Inject
    private EventJournal eventJournal;

    @Override
    protected List<String> getLines() {
        final List<String> lines = new ArrayList<String>();
        // getTimeFormat follows the user's 12- or 24-hour setting and shows only the time, not the
        // date.
        final DateFormat format = android.text.format.DateFormat.getTimeFormat(this);
        for (EventJournal.Event event : eventJournal.getEvents()) {
            lines.add(format.format(event.getDate()) + "  " + event.getLevel() + "  " + event.getMessage());
        }
        return lines;
    }
}
