package net.quaritor.comm.communication.statemachine;

/**
 * Events the connection state machine handles.
 */
public enum StateEvent {
    CONNECT,
    CONNECT_TO_ENROLLMENT,
    DISCONNECT
}
