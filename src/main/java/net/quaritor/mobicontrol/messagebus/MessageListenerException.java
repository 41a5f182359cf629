package net.quaritor.mobicontrol.messagebus;

/**
 * Thrown by a {@link MessageListener} that failed to handle a message.
 */
public class MessageListenerException extends Exception {
    public MessageListenerException(String message) {
        super(message);
    }

    public MessageListenerException(Throwable cause) {
        super(cause);
    }

    public MessageListenerException(String message, Throwable cause) {
        super(message, cause);
    }
}
