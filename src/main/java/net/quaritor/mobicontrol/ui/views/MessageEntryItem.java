package net.quaritor.mobicontrol.ui.views;

import java.util.Date;

/**
 * One message of the message center: its text, when it arrived and whether the user has read it.
 */
public class MessageEntryItem {
    private String id;
    private final String text;
    private final Date date;
    private boolean read;

    public MessageEntryItem(final String text, final Date date, final boolean read) {
        this.text = text;
        this.date = date;
        this.read = read;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }
}
