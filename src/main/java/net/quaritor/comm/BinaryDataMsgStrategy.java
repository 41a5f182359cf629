/*
 * Base for handlers of one binary data subtype. A subclass gets the message in processMessage and
 * can answer it through sendResponse, which reuses the incoming message object and sends it over
 * the shared outgoing connection.
 */
package net.quaritor.comm;

import java.io.IOException;

import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Handles the binary data messages of one subtype.
 */
public abstract class BinaryDataMsgStrategy {
    private final Logger logger;
    private final OutgoingConnection connection;

    protected BinaryDataMsgStrategy(Logger logger, OutgoingConnection connection) {
        this.logger = logger;
        this.connection = connection;
    }

    /**
     * Called with a message whose subtype matched this strategy; an IOException thrown here
     * reaches whoever dispatched the message.
     */
    public abstract void processMessage(CommBinaryDataMsg message) throws IOException;

    protected Logger getLogger() {
        return logger;
    }

    /**
     * The reply is the same object, so it goes out with the request's subtype and whatever the
     * binary buffer holds at this moment; fill that buffer first to send new data.
     */
    protected void sendResponse(CommBinaryDataMsg message) throws IOException {
        // setResponse replaces the flags rather than adding a bit, so the request flag is cleared
        // on the reply.
        message.setResponse();
        connection.sendMessage(message);
    }
}
