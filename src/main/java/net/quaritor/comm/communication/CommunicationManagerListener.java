package net.quaritor.comm.communication;

/**
 * Told by {@link CommunicationManager} when the connection is up, going down and down.
 */
public interface CommunicationManagerListener {

    void onConnected();

    void onDisconnecting();

    void onDisconnected();
}
