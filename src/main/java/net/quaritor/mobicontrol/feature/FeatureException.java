package net.quaritor.mobicontrol.feature;

/**
 * Thrown when a device feature cannot be applied or wiped.
 */
public class FeatureException extends Exception {

    public FeatureException(String message) {
        super(message);
    }

    public FeatureException(Throwable cause) {
        super(cause);
    }

    public FeatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
