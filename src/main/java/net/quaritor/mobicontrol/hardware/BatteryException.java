package net.quaritor.mobicontrol.hardware;

/**
 * The battery state could not be read.
 */
public class BatteryException extends Exception {
    public BatteryException(final String message) {
        super(message);
    }
}
