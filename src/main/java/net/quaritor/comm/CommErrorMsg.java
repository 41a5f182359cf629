/*
 * Server result code, type 2; the body is one int, which deserialize stores and getErrorCode
 * returns for the handler bound to this type.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Result code sent by the server (see {@link ServerCode}). Body: int code.
 */
public class CommErrorMsg extends CommMsgBase {
    public static final int MESSAGE_TYPE = 2;

    /**
     * Stays 0 with the injected constructor until a received body is read into it.
     */
    private int errorCode;

    @Inject
    public CommErrorMsg(Logger logger) {
        super(logger, MESSAGE_TYPE);
    }

    /**
     * Used for building a message locally with a known code; the received path goes through the
     * injected constructor and deserialize.
     */
    public CommErrorMsg(Logger logger, int errorCode) {
        this(logger);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    protected boolean serialize(SotiDataBuffer buffer) throws IOException {
        buffer.writeInt(errorCode);
        return true;
    }

    @Override
    protected boolean deserialize(SotiDataBuffer buffer) throws IOException {
        // Reads the one int of the body; no range check is made against the known server codes.
        errorCode = buffer.readInt();
        return true;
    }

    @Override
    public String toString() {
        return "CommErrorMsg{errorCode=" + errorCode + '}';
    }
}
