/*
 * Closes the server connection when activated and, when onActivateFinished is called, moves the
 * machine to DISCONNECTED.
 */
package net.quaritor.comm.communication.statemachine.state;

import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;

/**
 * Closes the link, then the machine is DISCONNECTED.
 */
public class DisconnectingState extends BaseConnectionMachineState {

    public DisconnectingState(StateMachineInternal stateMachine) {
        super(stateMachine);
    }

    @Override
    public void activate() {
        // The connection comes from the machine's shared context, so this state holds no
        // connection of its own.
        getStateMachine().getContext().getServerConnection().close();
    }

    @Override
    protected void onActivateFinished() {
        getStateMachine().changeState(StateId.DISCONNECTED);
    }
}
