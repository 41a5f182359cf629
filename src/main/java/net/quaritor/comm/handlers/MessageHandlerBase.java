/*
 * Common base for handlers of incoming messages. It holds the outgoing connection and the logger,
 * and leaves the connect and disconnect callbacks empty for subclasses to override. It offers
 * sendResponse, which flags the received message object as a response and sends it back, and
 * sendMessage, which turns I/O failures into CommException.
 */
package net.quaritor.comm.handlers;

import java.io.IOException;

import net.quaritor.comm.CommException;
import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.location.MessageHandler;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Base of the handlers of incoming messages: answers and sends through the outgoing connection.
 */
public abstract class MessageHandlerBase<T extends CommMsgBase> implements MessageHandler<T> {
    private final OutgoingConnection connection;
    private final Logger logger;

    protected MessageHandlerBase(OutgoingConnection connection, Logger logger) {
        this.connection = connection;
        this.logger = logger;
    }

    @Override
    public abstract void handle(T message) throws CommException;

    @Override
    public void onConnect() {
    }

    @Override
    public void onDisconnect() {
    }

    protected Logger getLogger() {
        return logger;
    }

    /**
     * Sends the message back marked as the response to the server's request.
     */
    protected void sendResponse(T message) throws CommException {
        // The message object is changed in place, so the caller's object is a response afterwards;
        // the flag is set before sendMessage so that the sent message carries it.
        message.setResponse();
        sendMessage(message);
    }

    protected void sendMessage(T message) throws CommException {
        try {
            connection.sendMessage(message);
        } catch (IOException e) {
            throw new CommException(e);
        }
    }
}
