/*
 * Idle state of the connection machine: activation does nothing, and it leaves only on a connect
 * request, going to CONNECTING for a deployment server or to CONNECTING_TO_ENROLLMENT_SERVER for
 * the enrollment server.
 */
package net.quaritor.comm.communication.statemachine.state;

import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;

/**
 * No connection. Connects to a deployment server or to the enrollment server.
 */
public class DisconnectedState extends BaseConnectionMachineState {

    public DisconnectedState(StateMachineInternal stateMachine) {
        super(stateMachine);
    }

    /**
     * Nothing is open in this state, so both activation hooks stay empty.
     */
    @Override
    public void activate() {
    }

    @Override
    protected void onActivateFinished() {
    }

    @Override
    protected void handleConnectEvent() {
        getStateMachine().changeState(StateId.CONNECTING);
    }

    @Override
    protected void handleConnectToEnrollmentEvent() {
        getStateMachine().changeState(StateId.CONNECTING_TO_ENROLLMENT_SERVER);
    }
}
