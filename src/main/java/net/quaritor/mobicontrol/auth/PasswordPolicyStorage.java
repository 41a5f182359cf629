package net.quaritor.mobicontrol.auth;

/**
 * Source of the password policy sent in the configuration.
 */
public interface PasswordPolicyStorage {

    PasswordPolicy read();

    PasswordPolicy createDefault();
}
