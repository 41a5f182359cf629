/*
 * Device snapshot sent to the server, type 5; the body is a single nested buffer that the sender
 * fills through getSnapshot before the message is written.
 */
package net.quaritor.comm;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Device information (the snapshot) sent to the server. Body: buffer with the serialized snapshot.
 */
public class CommDeviceInfoMsg extends CommMsgBase {
    public static final int MESSAGE_TYPE = 5;

    private SotiDataBuffer snapshot = new SotiDataBuffer();

    public CommDeviceInfoMsg(Logger logger) {
        super(logger, MESSAGE_TYPE);
    }

    /**
     * Gives the live buffer, so the snapshot is written straight into the message.
     */
    public SotiDataBuffer getSnapshot() {
        return snapshot;
    }

    @Override
    protected boolean serialize(SotiDataBuffer buffer) throws IOException {
        buffer.writeBuffer(snapshot);
        return true;
    }

    @Override
    protected boolean deserialize(SotiDataBuffer buffer) throws IOException {
        // Replaces the buffer object; any earlier reference from getSnapshot keeps the old one.
        snapshot = buffer.readBuffer();
        return true;
    }
}
