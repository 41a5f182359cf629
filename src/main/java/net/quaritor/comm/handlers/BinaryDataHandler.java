/*
 * Dispatches an incoming binary data message by its subtype to the strategy found in the injected
 * map. When no strategy is bound, the message is logged and dropped. I/O failures raised by the
 * strategy are wrapped in CommException.
 */
package net.quaritor.comm.handlers;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.Map;

import net.quaritor.comm.BinaryDataMsgStrategy;
import net.quaritor.comm.CommBinaryDataMsg;
import net.quaritor.comm.CommException;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Passes a binary data message to the strategy bound for its subtype.
 */
public class BinaryDataHandler extends MessageHandlerBase<CommBinaryDataMsg> {
    private final Map<Integer, BinaryDataMsgStrategy> strategies;

    @Inject
    public BinaryDataHandler(OutgoingConnection connection, Logger logger, Map<Integer, BinaryDataMsgStrategy> strategies) {
        super(connection, logger);
        this.strategies = strategies;
    }

    @Override
    public void handle(CommBinaryDataMsg message) throws CommException {
        final BinaryDataMsgStrategy strategy = strategies.get(message.getSubType());
        // An unknown subtype only logs an error and returns normally, so no exception reaches the
        // caller.
        if (strategy == null) {
            getLogger().error("[BinaryDataHandler][handle] no strategy for %s", message);
            return;
        }
        try {
            strategy.processMessage(message);
        } catch (IOException e) {
            // Wrapping keeps handle to the single checked exception it declares, CommException.
            throw new CommException(e);
        }
    }
}
