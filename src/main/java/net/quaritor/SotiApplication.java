package net.quaritor;

import net.quaritor.comm.ConnectionStatus;
import net.quaritor.comm.util.DeploymentServer;

/**
 * What the agent service tells the screens about its connection.
 */
public interface SotiApplication {

    void setEnrolmentMode(int mode);

    ConnectionStatus getConnectionStatus();

    void sendConnectionStatusChanged(ConnectionStatus status, DeploymentServer server);

    DeploymentServer getCurrentServer();
}
