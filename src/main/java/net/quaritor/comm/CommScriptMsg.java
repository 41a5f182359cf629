/*
 * Script command from the server, type 10; the body is a single string that deserialize stores and
 * getScript returns to the script handler.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * A script the server wants run on the device. Body: string script.
 */
public class CommScriptMsg extends CommMsgBase {
    public static final int MESSAGE_TYPE = 10;

    /**
     * Empty by default, so serialize writes an empty string rather than null when no script was
     * given.
     */
    private String script = "";

    @Inject
    public CommScriptMsg(Logger logger) {
        super(logger, MESSAGE_TYPE);
    }

    public CommScriptMsg(Logger logger, String script) {
        this(logger);
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    @Override
    protected boolean serialize(SotiDataBuffer buffer) throws IOException {
        buffer.writeString(script);
        return true;
    }

    @Override
    protected boolean deserialize(SotiDataBuffer buffer) throws IOException {
        // Replaces the script with the received string as is; nothing here parses or checks it.
        script = buffer.readString();
        return true;
    }
}
