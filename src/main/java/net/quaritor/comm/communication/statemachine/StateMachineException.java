package net.quaritor.comm.communication.statemachine;

/**
 * An event the state machine does not know.
 */
public class StateMachineException extends RuntimeException {

    public StateMachineException(String message) {
        super(message);
    }
}
