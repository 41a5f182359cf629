package net.quaritor.mobicontrol.auth;

/**
 * Thrown when a password policy can't be applied.
 */
public class PasswordPolicyException extends Exception {

    public PasswordPolicyException(String message) {
        super(message);
    }

    public PasswordPolicyException(String message, Throwable cause) {
        super(message, cause);
    }
}
