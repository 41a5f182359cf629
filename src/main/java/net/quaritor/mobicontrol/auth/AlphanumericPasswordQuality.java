package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;

/**
 * Alphanumeric password quality as the settings know it, written to the device as the given system
 * quality (alphanumeric or complex).
 */
public class AlphanumericPasswordQuality implements PasswordQuality {

    private final int systemQuality;

    public AlphanumericPasswordQuality(int systemQuality) {
        this.systemQuality = systemQuality;
    }

    @Override
    public int getSettingsQuality() {
        return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
    }

    @Override
    public int getSystemQuality() {
        return systemQuality;
    }

    @Override
    public String toString() {
        return "AlphanumericPasswordQuality{" + systemQuality + "}";
    }
}
