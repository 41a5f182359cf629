package net.quaritor.mobicontrol.messagebus;

import java.util.List;

/**
 * Strategy that delivers a message to the listeners of its destination and produces a result.
 */
public interface Sender<T> {
    T send(Message message, List<MessageListener> listeners) throws MessageListenerException;
}
