package net.quaritor.mobicontrol.location;

import net.quaritor.comm.CommException;
import net.quaritor.comm.CommMsgBase;

/**
 * Handles the incoming messages of one message type.
 */
public interface MessageHandler<T extends CommMsgBase> {

    /**
     * Called before each handled message.
     */
    void onConnect();

    void handle(T message) throws CommException;

    /**
     * Called once when the connection's receive loop ends.
     */
    void onDisconnect();
}
