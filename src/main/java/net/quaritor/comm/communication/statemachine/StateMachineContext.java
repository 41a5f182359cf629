/*
 * Bundles the logger, connection settings, the server connection and the message bus given to the
 * state machine; states reach them through getContext.
 */
package net.quaritor.comm.communication.statemachine;

import com.google.inject.Inject;

import net.quaritor.comm.communication.net.ServerConnection;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * What the connection states work with.
 */
public class StateMachineContext {
    private final Logger logger;
    private final ConnectionSettings connectionSettings;
    /**
     * The single link that the connecting states open and close.
     */
    private final ServerConnection serverConnection;
    private final MessageBus messageBus;

    @Inject
    public StateMachineContext(Logger logger, ConnectionSettings connectionSettings,
                               ServerConnection serverConnection, MessageBus messageBus) {
        this.logger = logger;
        this.connectionSettings = connectionSettings;
        this.serverConnection = serverConnection;
        this.messageBus = messageBus;
    }

    public Logger getLogger() {
        return logger;
    }

    public ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    public ServerConnection getServerConnection() {
        return serverConnection;
    }

    public MessageBus getMessageBus() {
        return messageBus;
    }
}
