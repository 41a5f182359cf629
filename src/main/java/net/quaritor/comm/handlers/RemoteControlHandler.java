/*
 * Message handler for remote-control frames that keeps no session: processRemoteControlMsg only
 * measures the frame held in the buffer and logs its size, and any message passed to handle is
 * logged as unexpected.
 */
package net.quaritor.comm.handlers;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.location.MessageHandler;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.remotecontrol.PocketCommMsg;

/**
 * Receives the remote-control (PocketComm) frames of the link. The installer runs no
 * remote-control session, so the frames are logged and dropped.
 */
public class RemoteControlHandler implements MessageHandler<CommMsgBase> {
    private final Logger logger;

    @Inject
    public RemoteControlHandler(Logger logger) {
        this.logger = logger;
    }

    public void processRemoteControlMsg(SotiDataBuffer buffer) throws IOException {
        // The size is read from the backing array starting at offset 0, bounded by the buffer's
        // data length; the cursor is neither used nor moved.
        final int size = PocketCommMsg.getMsgSize(buffer.getArray(), 0, buffer.getLength());
        logger.info("[RemoteControlHandler] remote-control frame of %d bytes dropped: no remote-control session", size);
    }

    /**
     * No session is kept, so connect and disconnect need no setup or cleanup.
     */
    @Override
    public void onConnect() {
    }

    @Override
    public void handle(CommMsgBase message) {
        logger.warn("[RemoteControlHandler] unexpected message %s", message);
    }

    @Override
    public void onDisconnect() {
    }
}
