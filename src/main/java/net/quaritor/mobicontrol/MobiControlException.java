/*
 * Checked exception whose three constructors pass the message, the cause, or both straight to
 * Exception, adding no state or behaviour.
 */
package net.quaritor.mobicontrol;

/**
 * Checked exception of the agent's own operations.
 */
public class MobiControlException extends Exception {
    public MobiControlException(String message) {
        super(message);
    }

    public MobiControlException(String message, Throwable cause) {
        super(message, cause);
    }

    public MobiControlException(Throwable cause) {
        super(cause);
    }
}
