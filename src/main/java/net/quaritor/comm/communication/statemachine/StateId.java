package net.quaritor.comm.communication.statemachine;

/**
 * States of the connection; the name is the action of the CONNECTION_STATE_CHANGED bus message.
 */
public enum StateId {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    CONNECTING_TO_ENROLLMENT_SERVER,
    ENROLLING,
    DISCONNECTING
}
