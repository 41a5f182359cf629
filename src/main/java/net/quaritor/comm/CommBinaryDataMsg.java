/*
 * Binary data message, type 18: an int subtype followed by a nested data buffer. When it is
 * received, serialize and deserialize fill both fields in that order. The subtype chooses which
 * BinaryDataMsgStrategy handles it, and the buffer carries that strategy's payload.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Binary payload of a given subtype ({@link CommBinaryDataSubType}). Body: int subtype, buffer data.
 */
public class CommBinaryDataMsg extends CommMsgBase {
    public static final int MESSAGE_TYPE = 18;

    /**
     * Stays 0 after the injected constructor until deserialize or the two-argument constructor
     * sets it; the subtypes in the enum are 1 to 3.
     */
    private int subType;
    private SotiDataBuffer binary = new SotiDataBuffer();

    @Inject
    public CommBinaryDataMsg(Logger logger) {
        super(logger, MESSAGE_TYPE);
    }

    public CommBinaryDataMsg(Logger logger, int subType) {
        this(logger);
        this.subType = subType;
    }

    public int getSubType() {
        return subType;
    }

    /**
     * Returns the live buffer, not a copy, so callers write their payload into it before the
     * message is sent.
     */
    public SotiDataBuffer getBinary() {
        return binary;
    }

    @Override
    protected boolean serialize(SotiDataBuffer buffer) throws IOException {
        buffer.writeInt(subType);
        buffer.writeBuffer(binary);
        return true;
    }

    @Override
    protected boolean deserialize(SotiDataBuffer buffer) throws IOException {
        // The subtype must come first because serialize writes it before the buffer.
        subType = buffer.readInt();
        // Replaces the buffer object, so a reference obtained from getBinary before reading no
        // longer points at the received data.
        binary = buffer.readBuffer();
        return true;
    }

    @Override
    public String toString() {
        // Shows only the payload length, never its bytes.
        return "CommBinaryDataMsg{subType=" + subType + ", size=" + binary.getLength() + '}';
    }
}
