package net.quaritor.mobicontrol.policy;

/**
 * A {@link PolicyChecker} could not ask the user to act on its policy.
 */
public class PolicyCheckerException extends Exception {

    public PolicyCheckerException(String message) {
        super(message);
    }

    public PolicyCheckerException(String message, Throwable cause) {
        super(message, cause);
    }
}
