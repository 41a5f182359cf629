package net.quaritor.mobicontrol.certificate;

/**
 * Thrown when a package or its signing certificate cannot be found.
 */
public class SignatureNotFoundException extends Exception {
    public SignatureNotFoundException(String message) {
        super(message);
    }

    public SignatureNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
