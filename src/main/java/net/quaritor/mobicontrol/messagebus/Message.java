/*
 * Carries one message-bus message: a destination, an action that may be null and a Bundle of
 * extras. The factories leave the action and extras null. The constructor swaps a null extras
 * bundle for an empty one, so getExtraData never returns null. The matching helpers compare with
 * equals and never match when this message's own field is null.
 */
package net.quaritor.mobicontrol.messagebus;

import android.os.Bundle;

/**
 * A message posted on the {@link MessageBus}: a destination, an optional action and extra data.
 */
public class Message {
    private final String destination;
    private final String action;
    private final Bundle extraData;

    public Message(String destination, String action, Bundle extraData) {
        this.destination = destination;
        this.action = action;
        // A given bundle is stored as the same reference, not copied, so later changes by the
        // caller are visible to listeners.
        this.extraData = extraData == null ? new Bundle() : extraData;
    }

    public static Message forDestination(String destination) {
        return new Message(destination, null, null);
    }

    public static Message forDestinationAndAction(String destination, String action) {
        return new Message(destination, action, null);
    }

    public static Message forDestinationAndAction(String destination, String action, Bundle extraData) {
        return new Message(destination, action, extraData);
    }

    public String getDestination() {
        return destination;
    }

    public String getAction() {
        return action;
    }

    public Bundle getExtraData() {
        return extraData;
    }

    public boolean isSameDestination(String otherDestination) {
        // A null destination matches nothing, not even a null argument.
        return destination != null && destination.equals(otherDestination);
    }

    public boolean isSameAction(String otherAction) {
        // A message built without an action matches no action at all, including null.
        return action != null && action.equals(otherAction);
    }

    @Override
    public String toString() {
        return "Message{destination='" + destination + "', action='" + action + "', extraData=" + extraData + '}';
    }
}
