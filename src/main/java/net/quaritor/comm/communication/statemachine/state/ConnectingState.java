/*
 * Opens the link off the machine thread. Each activation bumps attempt and starts a Connector
 * thread that calls connect on the list for this state. The result is sent back through execute,
 * so the outcome is judged on the machine thread. There, a success moves to connectedId and a
 * failure to DISCONNECTED, but only if this attempt is still the latest and the state has not
 * changed. Otherwise a link that did open is closed again.
 */
package net.quaritor.comm.communication.statemachine.state;

import java.io.IOException;

import net.quaritor.comm.communication.net.ServerConnection;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;
import net.quaritor.comm.util.DeploymentServerList;

/**
 * Opens the link, on a thread of its own, to the first reachable server: the deployment servers
 * (CONNECTING, then CONNECTED) or the enrollment server (CONNECTING_TO_ENROLLMENT_SERVER, then
 * ENROLLING). When none can be reached the machine goes back to DISCONNECTED. A link that opens
 * after the attempt was given up is closed again.
 */
public class ConnectingState extends BaseConnectionMachineState {
    private final StateId id;
    private final StateId connectedId;
    /**
     * The latest connector thread; a DISCONNECT interrupts it.
     */
    private Thread connector;
    /**
     * Bumped on each activation and each DISCONNECT. For example, activation makes it 1,
     * DISCONNECT makes it 2, and a connector finishing with thisAttempt 1 then closes its link.
     */
    private int attempt;

    public ConnectingState(StateMachineInternal stateMachine, StateId id, StateId connectedId) {
        super(stateMachine);
        this.id = id;
        this.connectedId = connectedId;
    }

    @Override
    public void activate() {
        final ConnectionSettings settings = getStateMachine().getContext().getConnectionSettings();
        final ServerConnection connection = getStateMachine().getContext().getServerConnection();
        // CONNECTING uses the deployment servers; any other id uses the enrollment servers.
        final DeploymentServerList servers = id == StateId.CONNECTING
                ? settings.getDeploymentServers()
                : settings.getEnrollmentServers();
        final int thisAttempt = ++attempt;
        // The blocking connect runs here so the machine thread stays free to handle DISCONNECT
        // meanwhile.
        connector = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long link = connection.connect(servers);
                    getStateMachine().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Both checks are needed: attempt catches a DISCONNECT in between, and
                            // the state check catches any other change away from this state.
                            if (thisAttempt == attempt && getStateMachine().getCurrentState() == id) {
                                getStateMachine().changeState(connectedId);
                            } else {
                                getLogger().info("[ConnectingState] attempt given up, closing its link");
                                // Closes only that link, leaving alone any newer one opened since.
                                connection.close(link);
                            }
                        }
                    });
                } catch (IOException e) {
                    // Also reached when an interrupt stops connect between servers.
                    getLogger().error("[ConnectingState] cannot connect to " + servers, e);
                    getStateMachine().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (thisAttempt == attempt && getStateMachine().getCurrentState() == id) {
                                getStateMachine().changeState(StateId.DISCONNECTED);
                            }
                        }
                    });
                }
            }
        }, "Connector");
        connector.start();
    }

    @Override
    protected void onActivateFinished() {
    }

    @Override
    protected void handleDisconnectEvent() {
        // Bumped before the interrupt, so any result the connector queues later no longer matches.
        attempt++;
        if (connector != null) {
            connector.interrupt();
        }
        getStateMachine().changeState(StateId.DISCONNECTING);
    }
}
