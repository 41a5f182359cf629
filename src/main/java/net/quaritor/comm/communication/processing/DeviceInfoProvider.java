/*
 * Builds a device info message on each call: a new CommDeviceInfoMsg gets the current snapshot
 * serialized into its snapshot part.
 */
package net.quaritor.comm.communication.processing;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.CommDeviceInfoMsg;
import net.quaritor.comm.CommMsgBase;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.snapshot.Snapshot;

/**
 * Builds the device info message from the current snapshot.
 */
public class DeviceInfoProvider {
    private final Snapshot snapshot;
    private final Logger logger;

    @Inject
    public DeviceInfoProvider(Snapshot snapshot, Logger logger) {
        this.snapshot = snapshot;
        this.logger = logger;
    }

    public CommMsgBase prepareDeviceInfoMessage() throws IOException {
        final CommDeviceInfoMsg message = new CommDeviceInfoMsg(logger);
        // Any IOException from serialization goes to the caller and no message is returned.
        snapshot.serialize(message.getSnapshot());
        return message;
    }
}
