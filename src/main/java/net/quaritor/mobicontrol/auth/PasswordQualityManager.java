/*
 * Translates between password-quality codes and the set of PasswordQuality objects injected as
 * supported. fromSettings and fromSystem each scan that set for a matching settings code or system
 * code, and fall back to UNSPECIFIED when none matches. adjustPasswordQuality reconciles a quality
 * with whether special symbols are required.
 */
package net.quaritor.mobicontrol.auth;

import android.app.admin.DevicePolicyManager;
import android.os.Build;

import com.google.inject.Inject;

import java.util.Set;

public class PasswordQualityManager {

    /**
     * This is the same value as the platform's DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
     * (0x60000). It is compared against getSystemQuality below.
     */
    public static final int PASSWORD_QUALITY_COMPLEX = 393216;

    private Set<PasswordQuality> supportedPasswordQualities;

    @Inject
    PasswordQualityManager(@PasswordQualities Set<PasswordQuality> supportedPasswordQualities) {
        this.supportedPasswordQualities = supportedPasswordQualities;
    }

    public PasswordQuality fromSettings(int settingsQuality) {
        // The first match is returned, so if two supported entries share a code, the set's
        // iteration order decides which one wins.
        for (PasswordQuality passwordQuality : supportedPasswordQualities) {
            if (settingsQuality == passwordQuality.getSettingsQuality()) {
                return passwordQuality;
            }
        }
        return DefaultPasswordQuality.UNSPECIFIED;
    }

    public PasswordQuality adjustPasswordQuality(PasswordQuality passwordQuality, boolean specialSymbolsRequired) {
        PasswordQuality adjustedPasswordQuality = passwordQuality;
        // Example: a quality with system code COMPLEX and specialSymbolsRequired false is
        // downgraded to a new alphanumeric quality. With true and settings code UNSPECIFIED, it is
        // upgraded to complex except on HTC devices or below Honeycomb. Every other combination
        // returns the input unchanged.
        if (!specialSymbolsRequired && (passwordQuality.getSystemQuality() == PASSWORD_QUALITY_COMPLEX)) {
            adjustedPasswordQuality = new AlphanumericPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        } else if (specialSymbolsRequired && (passwordQuality.getSettingsQuality() == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)) {
            // Upgrade to complex quality where the platform supports it (not on HTC devices)
            if (!Build.MANUFACTURER.equalsIgnoreCase("HTC") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && (passwordQuality.getSystemQuality() != PasswordQualityManager.PASSWORD_QUALITY_COMPLEX)) {
                // The upgraded quality is built directly with the complex code rather than looked
                // up in the supported set.
                adjustedPasswordQuality = new AlphanumericPasswordQuality(PasswordQualityManager.PASSWORD_QUALITY_COMPLEX);
            }
        }

        return adjustedPasswordQuality;
    }

    public PasswordQuality fromSystem(int systemQuality) {
        for (PasswordQuality passwordQuality : supportedPasswordQualities) {
            if (systemQuality == passwordQuality.getSystemQuality()) {
                return passwordQuality;
            }
        }

        return DefaultPasswordQuality.UNSPECIFIED;
    }

}
