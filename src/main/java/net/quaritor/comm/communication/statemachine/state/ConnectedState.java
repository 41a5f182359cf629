package net.quaritor.comm.communication.statemachine.state;

import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;

/**
 * The link is up (CONNECTED to a deployment server, or ENROLLING with the enrollment server); the
 * receive loop is running.
 */
public class ConnectedState extends BaseConnectionMachineState {

    public ConnectedState(StateMachineInternal stateMachine) {
        super(stateMachine);
    }

    @Override
    public void activate() {
    }

    @Override
    protected void onActivateFinished() {
    }

    @Override
    protected void handleDisconnectEvent() {
        getStateMachine().changeState(StateId.DISCONNECTING);
    }
}
