package net.quaritor.comm.communication.statemachine;

/**
 * A state of the connection state machine: run() when entered, handleEvent() for each event
 * received while current.
 */
public interface State extends Runnable {

    void activate();

    void handleEvent(StateEvent event);
}
