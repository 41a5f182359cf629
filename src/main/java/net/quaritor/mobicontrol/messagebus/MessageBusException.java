package net.quaritor.mobicontrol.messagebus;

/**
 * Thrown by the {@link MessageBus} when a message could not be delivered.
 */
public class MessageBusException extends Exception {
    public MessageBusException(Throwable cause) {
        super(cause);
    }
}
