package net.quaritor.mobicontrol.lockdown.exceptions;

/**
 * Thrown when a kiosk menu URI cannot be launched.
 */
public class KioskException extends Exception {

    public KioskException(String message) {
        super(message);
    }

    public KioskException(String message, Throwable cause) {
        super(message, cause);
    }
}
