package net.quaritor.mobicontrol;

/**
 * Unchecked exception of the agent's own operations.
 */
public class MobiControlRuntimeException extends RuntimeException {
    public MobiControlRuntimeException(String message) {
        super(message);
    }

    public MobiControlRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
