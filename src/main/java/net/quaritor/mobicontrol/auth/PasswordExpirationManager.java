/*
 * One-method contract reporting whether the device password is past its expiry;
 * ExpiredPasswordPolicyChecker calls it inside the admin context.
 */
package net.quaritor.mobicontrol.auth;

public interface PasswordExpirationManager {

    boolean isPasswordExpired();
}
