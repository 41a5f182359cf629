package net.quaritor.mobicontrol.pendingaction;

import java.util.UUID;

import net.quaritor.mobicontrol.messagebus.Message;

/**
 * Something the user still has to do, listed by {@link PendingActionActivity}. Acting on it sends
 * its {@link Message} on the bus. A negative priority disables the action: it stays in the list of
 * {@link PendingActionManager} but is neither shown nor started.
 */
public class PendingAction {

    private final String id;
    private final PendingActionType type;
    private final String title;
    private final String description;
    private final Message message;
    private int priority;

    public PendingAction(PendingActionType type, String title, String description, Message message) {
        this(UUID.randomUUID().toString(), type, title, description, message);
    }

    public PendingAction(String id, PendingActionType type, String title, String description, Message message) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.message = message;
        this.priority = type.getPriority();
    }

    public String getId() {
        return id;
    }

    public PendingActionType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Message getMessage() {
        return message;
    }

    public int getPriority() {
        return priority;
    }

    public void modifyPriority(int priority) {
        this.priority = priority;
    }

    public boolean isEnabled() {
        return priority >= 0;
    }

    @Override
    public String toString() {
        return String.format("PendingAction{id=%s, type=%s, priority=%d, title=%s, message=%s}", id, type, priority, title, message);
    }
}
