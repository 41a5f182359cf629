package net.quaritor.comm.communication.statemachine;

/**
 * The state machine as seen by its states.
 */
public interface StateMachineInternal {

    StateMachineContext getContext();

    StateId getCurrentState();

    /**
     * Makes the given state current (announcing it) and runs it. Called from a state while it
     * handles an event or finishes its activation.
     */
    void changeState(StateId newState);

    /**
     * Runs the task on the machine's thread, after the events queued before it.
     */
    void execute(Runnable task);
}
