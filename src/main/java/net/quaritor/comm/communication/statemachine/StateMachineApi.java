package net.quaritor.comm.communication.statemachine;

/**
 * The connection state machine as seen by the rest of the agent.
 */
public interface StateMachineApi {

    StateId getCurrentState();

    /**
     * Queues the event; it is handled by the current state in order of arrival.
     */
    void handleEvent(StateEvent event);

    boolean isDisconnected();
}
