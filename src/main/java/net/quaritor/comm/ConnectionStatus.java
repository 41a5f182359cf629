package net.quaritor.comm;

/**
 * Connection status the application reports to its screens.
 */
public enum ConnectionStatus {
    CONNECTING,
    CONNECTED,
    DISCONNECT,
    NO_CONNECTION,
    NO_NETWORK
}
