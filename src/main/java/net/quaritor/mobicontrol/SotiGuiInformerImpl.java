/*
 * Holds the latest connection status and deployment server under the object's lock. Both are
 * updated either by direct calls to sendConnectionStatusChanged or by bus messages that receive
 * maps from state machine states. Readers get the status and the server through synchronized
 * getters. Only a NO_NETWORK status makes it post a message of its own on the bus.
 */
package net.quaritor.mobicontrol;

import com.google.inject.Inject;

import net.quaritor.SotiApplication;
import net.quaritor.comm.ConnectionStatus;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.util.DeploymentServer;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

/**
 * Keeps the connection state the service and the connection state machine report, and tells the
 * screens when there is no network.
 */
@SubscribeTo(destinations = "net.quaritor.mobicontrol.CONNECTION_STATE_CHANGED")
public class SotiGuiInformerImpl implements SotiApplication, MessageListener {

    private final MessageBus messageBus;

    private int enrolmentMode;
    /**
     * Starts as NO_CONNECTION, and the server stays null until the first status change.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.NO_CONNECTION;
    private DeploymentServer currentServer;

    @Inject
    public SotiGuiInformerImpl(final MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    @Override
    public synchronized void setEnrolmentMode(final int mode) {
        enrolmentMode = mode;
    }

    @Override
    public synchronized ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    @Override
    public void sendConnectionStatusChanged(final ConnectionStatus status, final DeploymentServer server) {
        // Both fields change in one locked step; the bus message is sent after the lock is
        // released.
        synchronized (this) {
            connectionStatus = status;
            currentServer = server;
        }
        if (status == ConnectionStatus.NO_NETWORK) {
            messageBus.sendMessageSilently(Messages.Destinations.MOBICONTROL_SERVICE_NO_NETWORK_CONNECTION);
        }
    }

    @Override
    public synchronized DeploymentServer getCurrentServer() {
        return currentServer;
    }

    /**
     * A link being opened or up (to a deployment or the enrollment server), or none once it is down.
     */
    @Override
    public void receive(final Message message) {
        // Enum valueOf throws IllegalArgumentException for an action that names no StateId
        // constant. States other than the five below leave the status unchanged. The server is
        // carried over, so ENROLLING gives CONNECTED with the same server.
        final StateId state = StateId.valueOf(message.getAction());
        if (state == StateId.CONNECTING || state == StateId.CONNECTING_TO_ENROLLMENT_SERVER) {
            sendConnectionStatusChanged(ConnectionStatus.CONNECTING, getCurrentServer());
        } else if (state == StateId.CONNECTED || state == StateId.ENROLLING) {
            sendConnectionStatusChanged(ConnectionStatus.CONNECTED, getCurrentServer());
        } else if (state == StateId.DISCONNECTED) {
            sendConnectionStatusChanged(ConnectionStatus.DISCONNECT, getCurrentServer());
        }
    }
}
