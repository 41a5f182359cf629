package net.quaritor.mobicontrol.messagebus;

import android.util.Log;

import java.util.List;

/**
 * The {@link Sender}s of the message bus.
 */
public final class Senders {
    private static final Sender<Void> SIMPLE = new Sender<Void>() {
        @Override
        public Void send(Message message, List<MessageListener> listeners) throws MessageListenerException {
            for (MessageListener listener : listeners) {
                listener.receive(message);
            }
            return null;
        }
    };

    private static final Sender<Void> CONTINUE_ON_FAILURE = new Sender<Void>() {
        @Override
        public Void send(Message message, List<MessageListener> listeners) {
            for (MessageListener listener : listeners) {
                try {
                    listener.receive(message);
                } catch (MessageListenerException e) {
                    Log.w("MessageBus", "[Senders][continueOnFailure] - listener " + listener + " failed on " + message, e);
                } catch (RuntimeException e) {
                    Log.w("MessageBus", "[Senders][continueOnFailure] - listener " + listener + " failed on " + message, e);
                }
            }
            return null;
        }
    };

    private Senders() {
    }

    /**
     * Delivers to every listener in turn; the first failure stops the delivery.
     */
    public static Sender<Void> simple() {
        return SIMPLE;
    }

    /**
     * Delivers to every listener; a failing listener is logged and the others still get the message.
     */
    public static Sender<Void> continueOnFailure() {
        return CONTINUE_ON_FAILURE;
    }
}
