/*
 * Device configuration, type 23: the body is one string holding the key/value settings in
 * serialized form. serialize flattens the settings into that string, and deserialize builds a
 * fresh KeyValueString from it.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * The device configuration sent by the server. Body: string, the serialized key/value settings.
 */
public class CommDeviceConfigMsg extends CommMsgBase {
    public static final int MESSAGE_TYPE = 23;

    private KeyValueString settings = new KeyValueString();

    @Inject
    public CommDeviceConfigMsg(Logger logger) {
        super(logger, MESSAGE_TYPE);
    }

    public CommDeviceConfigMsg(Logger logger, KeyValueString settings) {
        this(logger);
        this.settings = settings;
    }

    public KeyValueString getSettings() {
        return settings;
    }

    @Override
    protected boolean serialize(SotiDataBuffer buffer) throws IOException {
        // The settings become a single string; the format is whatever KeyValueString.serialize
        // produces.
        buffer.writeString(settings.serialize());
        return true;
    }

    @Override
    protected boolean deserialize(SotiDataBuffer buffer) throws IOException {
        // A new object replaces the old one, so settings from before are dropped instead of merged
        // with the received ones.
        settings = new KeyValueString();
        settings.deserialize(buffer.readString());
        return true;
    }
}
