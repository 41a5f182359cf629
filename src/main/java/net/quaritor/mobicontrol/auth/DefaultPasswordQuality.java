/*
 * Lists the password qualities that every device supports. Each entry wraps one
 * DevicePolicyManager constant, which serves as both its settings value and its system value, so
 * for these entries the two getters always return the same number.
 */
package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;

/**
 * The password qualities every device supports. The settings use the DevicePolicyManager values.
 */
public enum DefaultPasswordQuality implements PasswordQuality {
    UNSPECIFIED(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED),
    SOMETHING(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING),
    NUMERIC(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC),
    ALPHABETIC(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC),
    ALPHANUMERIC(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);

    private final int quality;

    DefaultPasswordQuality(int quality) {
        this.quality = quality;
    }

    @Override
    public int getSettingsQuality() {
        return quality;
    }

    @Override
    public int getSystemQuality() {
        return quality;
    }
}
