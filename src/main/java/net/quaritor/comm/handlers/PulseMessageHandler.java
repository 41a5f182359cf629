package net.quaritor.comm.handlers;

import com.google.inject.Inject;

import net.quaritor.comm.CommException;
import net.quaritor.comm.CommPulseMsg;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Keep-alive from the server; receiving it already reset the pulse timer. A request is answered.
 */
public class PulseMessageHandler extends MessageHandlerBase<CommPulseMsg> {

    @Inject
    public PulseMessageHandler(OutgoingConnection connection, Logger logger) {
        super(connection, logger);
    }

    @Override
    public void handle(CommPulseMsg message) throws CommException {
        if (message.isRequest()) {
            sendResponse(message);
        }
    }
}
