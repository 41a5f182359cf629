/*
 * Reads a stored password policy from the "Auth" settings section. The wipe threshold, lock
 * timeout, minimum length and quality values are layered onto the policy returned by
 * createDefault. Missing values fall back to -1 for the wipe count, -1.0 for the raw timeout and 0
 * for the length. Quality is mapped through the PasswordQualityManager's settings scale, and it is
 * forced to the unspecified default when no other restriction is present.
 */
package net.quaritor.mobicontrol.auth;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;

public abstract class BasePasswordPolicyStorage implements PasswordPolicyStorage {

    protected static final String SECTION_AUTH = "Auth";

    @VisibleForTesting
	static final StorageKey PASSWORD_QUALITY_KEY = new StorageKey(SECTION_AUTH, "PWQ");
    @VisibleForTesting
	static final StorageKey PASSWORD_MINIMUM_LENGTH_KEY = new StorageKey(SECTION_AUTH, "PWML");
    @VisibleForTesting
	static final StorageKey MAXIMUM_FAILS_WIPE_KEY = new StorageKey(SECTION_AUTH, "MFPWFW");
    @VisibleForTesting
	static final StorageKey MAXIMUM_TIME_KEY = new StorageKey(SECTION_AUTH, "ITO");

    private final SettingsStorage settingsStorage;
    private final PasswordQualityManager passwordQualityManager;

    protected BasePasswordPolicyStorage(
            final SettingsStorage settingsStorage,
            final PasswordQualityManager passwordQualityManager) {

        this.settingsStorage = settingsStorage;
        this.passwordQualityManager = passwordQualityManager;
    }

    @Override
    public PasswordPolicy read() {
        final PasswordPolicy passwordPolicy = createDefault();

		// -1 marks an absent value. Only 0 or more overrides the default's wipe threshold, so any
		// stored negative value keeps the default.
		final int maximumFailedPasswords = readIntValueOrDefault(MAXIMUM_FAILS_WIPE_KEY, -1);
        if (maximumFailedPasswords > -1) {
            passwordPolicy.setMaximumFailedPasswordsForWipe(maximumFailedPasswords);
        }
		// Unlike the wipe count, the timeout is always set after conversion by
		// PasswordPolicy.settingsToSystemMaximumTimeToLock, and the converted value feeds the zero
		// test below.
		final float rawMaximumTimeToLock = readFloatValueOrDefault(MAXIMUM_TIME_KEY, -1.0F);
        final long maximumTimeToLock = PasswordPolicy.settingsToSystemMaximumTimeToLock(rawMaximumTimeToLock);
        passwordPolicy.setMaximumTimeToLock(maximumTimeToLock);
        final int passwordMinimumLength = readIntValueOrDefault(PASSWORD_MINIMUM_LENGTH_KEY, 0);
        passwordPolicy.setPasswordMinimumLength(passwordMinimumLength);

        int defaultQuality = DefaultPasswordQuality.UNSPECIFIED.getSettingsQuality();
        int passwordQuality = readIntValueOrDefault(PASSWORD_QUALITY_KEY, defaultQuality);

        // When no length, wipe or lock restrictions are stored, fall back to the default
        // (unspecified) password quality.
        if ((passwordMinimumLength == 0)
                && (maximumFailedPasswords == -1)
                && (maximumTimeToLock == 0)) {
            // For example, if a quality is stored but PWML is 0, MFPWFW is absent and ITO converts
            // to 0, the stored quality is discarded and the settings value of UNSPECIFIED is used.
            // A stored wipe count of -1 behaves like an absent one.
            passwordQuality = defaultQuality;
        }

        final PasswordQuality quality = getPasswordQualityManager().fromSettings(passwordQuality);
        passwordPolicy.setPasswordQuality(quality);

        return passwordPolicy;
    }

    protected int readIntValueOrDefault(StorageKey key, int defaultValue) {
        return settingsStorage.getValue(key).getInteger(defaultValue);
    }

    protected float readFloatValueOrDefault(StorageKey key, float defaultValue) {
        return settingsStorage.getValue(key).getFloat(defaultValue);
    }

    protected PasswordQualityManager getPasswordQualityManager() {
        return passwordQualityManager;
    }
}
