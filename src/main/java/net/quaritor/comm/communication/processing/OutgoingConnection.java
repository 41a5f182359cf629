package net.quaritor.comm.communication.processing;

import java.io.IOException;

import net.quaritor.comm.CommMsgBase;

/**
 * Sends messages to the connected server.
 */
public interface OutgoingConnection {

    /**
     * @return false when there is no connection to send on
     */
    boolean sendMessage(CommMsgBase message) throws IOException;

    /**
     * Sends the message marked as a notification (the server does not answer it).
     *
     * @return false when there is no connection to send on
     */
    boolean sendNotify(CommMsgBase message) throws IOException;
}
