/*
 * Holds a set of password requirements: a quality object, the minimum length, the failed attempts
 * allowed before a wipe, and a lock timeout in milliseconds. The quality comes from the
 * constructor and can be replaced later; the numeric fields stay zero until they are set. A static
 * helper converts a timeout in settings minutes into that millisecond value, and getWarningText
 * formats the quality and minimum length into a resource string for the user.
 */
package net.quaritor.mobicontrol.auth;

import android.content.Context;

import net.quaritor.mobicontrol.common.R;

/**
 * Password policy: quality, minimum length, failed attempts before wipe and lock timeout.
 */
public class PasswordPolicy {

    private static final long MILLIS_IN_MINUTE = 60 * 1000;

    private PasswordQuality passwordQuality;
    private int maximumFailedPasswordsForWipe;
    private long maximumTimeToLock;
    private int passwordMinimumLength;

    public PasswordPolicy(PasswordQuality passwordQuality) {
        this.passwordQuality = passwordQuality;
    }

    /**
     * Converts the lock timeout of the settings (minutes) to the device value (milliseconds). Absent or
     * non-positive values mean no timeout (0).
     */
    public static long settingsToSystemMaximumTimeToLock(float settingsMaximumTimeToLock) {
        // Zero and negative minutes both become 0, which means no timeout; for example, -2 gives
        // 0.
        if (settingsMaximumTimeToLock <= 0) {
            return 0;
        }
        // Example: 1.5 minutes gives (long)(1.5 * 60000) = 90000 ms; the cast drops any fraction
        // of a millisecond.
        return (long) (settingsMaximumTimeToLock * MILLIS_IN_MINUTE);
    }

    public PasswordQuality getPasswordQuality() {
        return passwordQuality;
    }

    public void setPasswordQuality(PasswordQuality passwordQuality) {
        this.passwordQuality = passwordQuality;
    }

    public int getMaximumFailedPasswordsForWipe() {
        return maximumFailedPasswordsForWipe;
    }

    public void setMaximumFailedPasswordsForWipe(int maximumFailedPasswordsForWipe) {
        this.maximumFailedPasswordsForWipe = maximumFailedPasswordsForWipe;
    }

    public long getMaximumTimeToLock() {
        return maximumTimeToLock;
    }

    public void setMaximumTimeToLock(long maximumTimeToLock) {
        this.maximumTimeToLock = maximumTimeToLock;
    }

    public int getPasswordMinimumLength() {
        return passwordMinimumLength;
    }

    public void setPasswordMinimumLength(int passwordMinimumLength) {
        this.passwordMinimumLength = passwordMinimumLength;
    }

    /**
     * Text telling the user what password the policy requires.
     */
    public String getWarningText(Context context) {
        // The quality object itself is passed as a format argument, so how it appears in the text
        // depends on that quality's string form, for example an enum name or
        // AlphanumericPasswordQuality{...}.
        return context.getString(R.string.auth_policy_requirements, passwordQuality, passwordMinimumLength);
    }

    @Override
    public String toString() {
        // getClass lets each subclass print its own name here instead of PasswordPolicy.
        return getClass().getSimpleName() + "{quality=" + passwordQuality
                + ", maximumFailedPasswordsForWipe=" + maximumFailedPasswordsForWipe
                + ", maximumTimeToLock=" + maximumTimeToLock
                + ", passwordMinimumLength=" + passwordMinimumLength + "}";
    }
}
