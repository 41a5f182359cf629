package net.quaritor.mobicontrol.remotecontrol;

/**
 * Receives the screen frames the screen engine captures.
 */
public interface OnScreenData {

    void onData(byte[] data, int length, int base);
}
