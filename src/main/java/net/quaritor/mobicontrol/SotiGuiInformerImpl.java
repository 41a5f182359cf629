package net.quaritor.mobicontrol;

import com.google.inject.Inject;

import net.quaritor.SotiApplication;
import net.quaritor.comm.ConnectionStatus;
import net.quaritor.comm.util.DeploymentServer;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Keeps the connection state the service reports, and tells the screens when there is no network.
 */
public class SotiGuiInformerImpl implements SotiApplication {

    private final MessageBus messageBus;

    private int enrolmentMode;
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
}
