/*
 * Event log entry for the server, type 19, written and read in a fixed order: message string,
 * event id, log level. Event and level are plain ints, so callers pass the numeric ids of McEvent
 * and the log level.
 */
package net.quaritor.comm;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * An entry for the server's event log of the device. Body: string message, int event
 * ({@link McEvent}), int log level ({@link net.quaritor.comm.deploymentserver.LogLevel}).
 */
public class CommEventLogMsg extends CommMsgBase {
    public static final int MESSAGE_TYPE = 19;

    /**
     * Starts as an empty string, so a message made with the one-argument constructor still writes
     * a string and not null.
     */
    private String message = "";
    private int event;
    private int logLevel;

    public CommEventLogMsg(Logger logger) {
        super(logger, MESSAGE_TYPE);
    }

    /**
     * Pass ids such as McEvent.DEVICE_ERROR.getId(), which is 1, for event; the values are not
     * checked here.
     */
    public CommEventLogMsg(Logger logger, String message, int event, int logLevel) {
        this(logger);
        this.message = message;
        this.event = event;
        this.logLevel = logLevel;
    }

    public String getMessage() {
        return message;
    }

    public int getEvent() {
        return event;
    }

    public int getLogLevel() {
        return logLevel;
    }

    @Override
    protected boolean serialize(SotiDataBuffer buffer) throws IOException {
        buffer.writeString(message);
        buffer.writeInt(event);
        buffer.writeInt(logLevel);
        return true;
    }

    @Override
    protected boolean deserialize(SotiDataBuffer buffer) throws IOException {
        message = buffer.readString();
        event = buffer.readInt();
        logLevel = buffer.readInt();
        return true;
    }
}
