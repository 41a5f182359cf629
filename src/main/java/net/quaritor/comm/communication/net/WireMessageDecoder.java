/*
 * Decodes a received frame: its first int picks the provider bound for that type, a fresh message
 * is built from it, and the message reads the rest of the buffer itself.
 */
package net.quaritor.comm.communication.net;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.Map;

import net.quaritor.comm.CommException;
import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * Turns a received frame into the message class bound for its type.
 */
public class WireMessageDecoder {
    private final Map<Integer, Provider<CommMsgBase>> messages;

    @Inject
    public WireMessageDecoder(Map<Integer, Provider<CommMsgBase>> messages) {
        this.messages = messages;
    }

    public CommMsgBase process(SotiDataBuffer buffer) throws IOException, CommException {
        // Rewinds, so the type is read from the start even if the buffer was read before.
        buffer.setPosition(0);
        final int type = buffer.readInt();
        final Provider<CommMsgBase> provider = messages.get(type);
        if (provider == null) {
            // Types with no binding fail here rather than yield a partly read message.
            throw new CommException("Unknown message type " + type);
        }
        final CommMsgBase message = provider.get();
        message.read(buffer);
        return message;
    }
}
