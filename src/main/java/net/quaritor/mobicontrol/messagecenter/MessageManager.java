/*
 * Fronts MessageStorage for the message center. New text becomes an unread entry stamped with the
 * current time, while listing, lookup and deletion pass straight through to storage.
 */
package net.quaritor.mobicontrol.messagecenter;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import net.quaritor.mobicontrol.ui.views.MessageEntryItem;

import org.jetbrains.annotations.Nullable;

public class MessageManager {
    private final MessageStorage messageStorage;

    @Inject
    public MessageManager(MessageStorage messageStorage) {
        this.messageStorage = messageStorage;
    }

    public void addMessage(String message) {
        // The entry starts without an id, and storage assigns a random UUID when storing it, so
        // each call adds a new entry.
        MessageEntryItem messageObj = new MessageEntryItem(message, new Date(), false);
        messageStorage.store(messageObj);
   }

    public void clearMessages() {
        messageStorage.deleteAll();
    }

    public void deleteMessage(String id) {
        messageStorage.delete(id);
    }

    public List<MessageEntryItem> getMessages() {
        return messageStorage.getAllMessages();
    }

    @Nullable
    public MessageEntryItem getItem(String id) {
        // A null id returns null at once instead of querying storage, where String.valueOf would
        // turn it into the text "null".
        return id == null ? null : messageStorage.getItem(id);
    }
}
