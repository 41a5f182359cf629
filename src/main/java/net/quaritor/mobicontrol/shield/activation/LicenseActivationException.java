package net.quaritor.mobicontrol.shield.activation;

/**
 * Thrown when a licence is refused.
 */
public class LicenseActivationException extends RuntimeException {

    public LicenseActivationException(final Throwable cause) {
        super(cause);
    }
}
