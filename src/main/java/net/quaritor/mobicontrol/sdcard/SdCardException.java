package net.quaritor.mobicontrol.sdcard;

/**
 * Thrown when the storage mounts cannot be read or changed.
 */
public class SdCardException extends Exception {

    public SdCardException(String message) {
        super(message);
    }

    public SdCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
