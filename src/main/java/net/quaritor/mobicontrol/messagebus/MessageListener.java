package net.quaritor.mobicontrol.messagebus;

/**
 * Receives the messages posted on the {@link MessageBus} for the destinations it is registered for.
 */
public interface MessageListener {
    void receive(Message message) throws MessageListenerException;
}
