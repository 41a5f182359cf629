package net.quaritor.mobicontrol.auth;

/**
 * Reads and applies the device password policy.
 */
public interface PasswordPolicyManager {

    void resetPassword(String password) throws PasswordPolicyException;

    boolean isActivePasswordSufficient();

    PasswordPolicy getActivePolicy();

    void applyPolicy(PasswordPolicy policy) throws PasswordPolicyException;
}
