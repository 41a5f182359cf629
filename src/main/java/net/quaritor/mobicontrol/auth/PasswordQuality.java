package net.quaritor.mobicontrol.auth;

/**
 * A password quality, known by its value in the settings and its value in DevicePolicyManager.
 */
public interface PasswordQuality {

    int getSettingsQuality();

    int getSystemQuality();
}
