package net.quaritor.mobicontrol.messagebus;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.DebugUtils;

import org.jetbrains.annotations.Nullable;

/**
 * MessageBus component used for inter-component message passing.
 */
public class MessageBus {
	
	/**
	 * Listeners keyed by destination. The map and its lists are changed only inside synchronized
	 * methods, so registration is serialized on the bus.
	 */
	private final Map<String, List<MessageListener>> listeners = new HashMap<String, List<MessageListener>>();
	private final Executor executor ;

	public MessageBus(Executor executor) {
		this.executor = executor;
	}

	/**
	 * Send a message across the message bus to a specific destination (use default {@link Sender}).
	 *
	 * @param destination - the destination to post the message to
	 * @throws MessageBusException - if there were errors while posting the message
	 */
	public void sendMessage(String destination) throws MessageBusException {
		sendMessage(Message.forDestination(destination));
	}

	/**
	 * Send a message across the message bus to a specific destination (use default {@link Sender}).
	 *
	 * @param message - the message to send
	 * @throws MessageBusException - if there were errors while posting the message
	 */
	public void sendMessage(Message message) throws MessageBusException {
		Assert.notNull(message, "message parameter can't be null.");
		// The default sender from Senders.simple() is used, and its result is discarded.
		doSendMessage(message, Senders.simple());
	}

	/**
	 * Send a message across the message bus to a specific destination (use custom {@link Sender}).
	 *
	 * @param message - the message to send
	 * @param with - the non-default {@link Sender} to use to retrieve the result
	 * @return the result produced by the {@link Sender}
	 * @throws MessageBusException - if there were errors while posting the message
	 */
	public <T> T sendMessage(Message message, Sender<T> with) throws MessageBusException {
		Assert.notNull(message, "message parameter can't be null.");
		Assert.notNull(with, "with parameter can't be null.");
		return doSendMessage(message, with);
	}

	/**
	 * Send a message across the message bus to a specific destination (use default {@link Sender}) and suppress any exceptions.
	 *
	 * @param destination - the destination to post the message to
	 */
	public void sendMessageSilently(String destination) {
		sendMessageSilently(Message.forDestination(destination));
	}

	/**
	 * Send a message across the message bus to a specific destination (use default {@link Sender}) and suppress any exceptions.
	 *
	 * @param message - the message to send
	 */
	public void sendMessageSilently(Message message) {
		try{
			sendMessage(message);
		}catch(MessageBusException ex){
			Log.w("soti", "[MessageBus][sendMessageSilently] - failed to deliver message: " + message, ex);
		}
	}

	/**
	 * Send a message across the message bus to a specific destination (use custom {@link Sender}) and suppress any exceptions.
	 *
	 * @param message - the message to send
	 * @param with - the non-default {@link Sender} to use
	 * @return the result produced by the {@link Sender}, or <code>null</code> if delivery failed
	 */
	@Nullable
	public <T> T sendMessageSilently(Message message, Sender<T> with) {
		// Null means delivery failed, or the sender itself returned null.
		T result = null;
		try {
			// Only MessageBusException is suppressed here; any other exception still propagates to
			// the caller.
			result = doSendMessage(message, with);
		} catch (MessageBusException ex) {
			Log.w("soti", "[MessageBus][sendMessageSilently] - failed to deliver message: " + message, ex);
		}
		return result;
	}

	/**
	 * Send a message across the message bus asynchronously (use default {@link Sender}).
	 *
	 * @param destination - the destination to post the message to
	 */
	public void sendMessageAsync(String destination) {
		sendMessageAsync(Message.forDestination(destination));
	}

	/**
	 * Send a message across the message bus asynchronously (use default {@link Sender}).
	 *
     * @param message - the message to send
     */
	public void sendMessageAsync(final Message message) {
        // Delivery runs on the injected executor. Failures are only logged, and the caller gets
        // neither a result nor an exception.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendMessageSilently(message);
            }
        });
	}

	/**
	 * Register a specific {@link MessageListener} for the specified destination.
	 *
	 * @param destination - the destination address
	 * @param listener - the listener to register for the specified destination
	 */
	public synchronized void registerListener(String destination, MessageListener listener) {
		Assert.hasLength(destination, "destination parameter can't be null or empty.");
		Assert.notNull(listener, "listener parameter can't be null.");
		
		final List<MessageListener> messageListeners;
		
		// The list is created on first registration. Unregistering the last listener leaves an
		// empty list in the map.
		if (listeners.containsKey(destination)) {
			messageListeners = listeners.get(destination);
		} else {
			messageListeners = new ArrayList<MessageListener>();
			listeners.put(destination, messageListeners);
		}
		
		// Duplicates are found with equals and only logged with a stack trace, not thrown, so a
		// listener is held once per destination.
		if (messageListeners.contains(listener)) {
			Log.wtf("soti", String.format("[MessageBus][registerListener] Attempt to add duplicate listener for %s at %s", destination, DebugUtils.stackTraceToString(Thread.currentThread().getStackTrace())));
		} else {
			messageListeners.add(listener);
		}
	}
	
	/**
	 * Unregister the specified listener from the specified destination.
	 * 
	 * @param destination - the destination address
	 * @param listener - the listener to unregister from the specified destination
	 */
	public synchronized void unregisterListener(String destination, MessageListener listener) {
		// An unknown destination or an unregistered listener makes this a no-op.
		if (listeners.containsKey(destination)) {
			final List<MessageListener> messageListeners = listeners.get(destination);
			messageListeners.remove(listener);
		}
	}
	
	private <T> T doSendMessage(Message message, Sender<T> sender) throws MessageBusException {
		final String destination = message.getDestination();
		
		// Checked before any lookup, so an empty destination never reaches the listeners.
		Assert.state(!TextUtils.isEmpty(destination), "Message destination can't be empty or null.");
		
		try {
			// Sends to a snapshot, so listeners that register or unregister during delivery do not
			// alter the list the sender iterates.
			final List<MessageListener> messageListeners;
			synchronized (this) {
				messageListeners = new ArrayList<MessageListener>(getListenersForDestination(destination));
			}
			return sender.send(message, messageListeners);
		} catch (MessageListenerException ex) {
			// Listener failures reach callers only as MessageBusException.
			throw new MessageBusException(ex);
		}
	}
	
	/**
	 * Returns the live registered list, or an immutable empty list. Callers copy it rather than
	 * iterate or change it directly.
	 */
	private synchronized List<MessageListener> getListenersForDestination(String destination) {
		final List<MessageListener> messageListeners;
		
		if (listeners.containsKey(destination)) {
			messageListeners = listeners.get(destination);
		} else {
			// The empty list is never put in the map, so sending to an unknown destination creates
			// no entry.
			messageListeners = Collections.emptyList();
		}
		
		return messageListeners;
	}
}
