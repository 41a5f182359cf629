package net.quaritor.comm;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Base of every message on the deployment server link. On the wire a message is its type, its
 * flags (request, response or notify) and then the body that the subclass writes.
 */
public abstract class CommMsgBase {
    public static final int FLAG_REQUEST = 0x01;
    public static final int FLAG_RESPONSE = 0x02;
    public static final int FLAG_NOTIFY = 0x04;

    private final Logger logger;
    private final int type;
    private int flags;

    protected CommMsgBase(Logger logger, int type) {
        this.logger = logger;
        this.type = type;
        this.flags = FLAG_REQUEST;
    }

    protected abstract boolean serialize(SotiDataBuffer buffer) throws IOException;

    protected abstract boolean deserialize(SotiDataBuffer buffer) throws IOException;

    /**
     * Writes type, flags and body.
     */
    public void write(SotiDataBuffer buffer) throws IOException {
        buffer.writeInt(type);
        buffer.writeInt(flags);
        if (!serialize(buffer)) {
            throw new IOException("Cannot serialize " + this);
        }
    }

    /**
     * Reads flags and body; the type has already been read to pick the message class.
     */
    public void read(SotiDataBuffer buffer) throws IOException {
        flags = buffer.readInt();
        if (!deserialize(buffer)) {
            throw new IOException("Cannot deserialize message of type " + type);
        }
    }

    protected Logger getLogger() {
        return logger;
    }

    public int getType() {
        return type;
    }

    public boolean isRequest() {
        return (flags & FLAG_REQUEST) != 0;
    }

    public boolean isResponse() {
        return (flags & FLAG_RESPONSE) != 0;
    }

    public boolean isNotify() {
        return (flags & FLAG_NOTIFY) != 0;
    }

    public void setRequest() {
        flags = FLAG_REQUEST;
    }

    public void setResponse() {
        flags = FLAG_RESPONSE;
    }

    public void setNotify() {
        flags = FLAG_NOTIFY;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", flags=" + flags + '}';
    }
}
