/*
 * Reads the support contact details shown to the user from the "SupportInfo" section of the shared
 * settings storage. These are the company name, phone, email, icon path and version. Each getter
 * looks up one fixed StorageKey and returns the stored string, or null when the key has no value.
 * The icon path is additionally passed through FileUtils.makeProperUnixPath before it is returned.
 * The class only reads these keys and never writes them.
 */
package net.quaritor.mobicontrol.supportinfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.FileUtils;

@Singleton
public class SupportInfoSettingsStorage {

    public static final String SECTION_SUPPORT_INFO = "SupportInfo";
    public static final String KEY_NAME_COMPANY_NAME = "CompanyName";
    /**
     * The key string is matched exactly as written, including its capitalization, so the stored
     * entry must use the same spelling.
     */
    public static final String KEY_NAME_SUPPORT_PHONE = "SupportPHONE";
    public static final String KEY_NAME_SUPPORT_EMAIL = "SupportEmail";
    public static final String KEY_NAME_ICON_PATH = "CompanyIcon";
    public static final String KEY_NAME_SUPPORT_VERSION = "SupportInfoVersion";

    /**
     * Keys are built once as constants and reused on every lookup; each pairs the shared section
     * name with one key name.
     */
    private static final StorageKey KEY_COMPANY_NAME = new StorageKey(SECTION_SUPPORT_INFO, KEY_NAME_COMPANY_NAME);
    private static final StorageKey KEY_SUPPORT_PHONE = new StorageKey(SECTION_SUPPORT_INFO, KEY_NAME_SUPPORT_PHONE);
    private static final StorageKey KEY_SUPPORT_EMAIL = new StorageKey(SECTION_SUPPORT_INFO, KEY_NAME_SUPPORT_EMAIL);
    private static final StorageKey KEY_ICON_PATH = new StorageKey(SECTION_SUPPORT_INFO, KEY_NAME_ICON_PATH);
    private static final StorageKey KEY_SUPPORT_VERSION = new StorageKey(SECTION_SUPPORT_INFO, KEY_NAME_SUPPORT_VERSION);

    private final SettingsStorage settingsStorage;

    @Inject
    public SupportInfoSettingsStorage(SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    public String getCompanyName() {
        return settingsStorage.getValue(KEY_COMPANY_NAME).getString(null);
    }

    public String getSupportPhone() {
        return settingsStorage.getValue(KEY_SUPPORT_PHONE).getString(null);
    }

    public String getSupportEmail() {
        return settingsStorage.getValue(KEY_SUPPORT_EMAIL).getString(null);
    }

    public String getSupportVersion() {
        return settingsStorage.getValue(KEY_SUPPORT_VERSION).getString(null);
    }

    public String getCompanyIconPath() {
        String iconPath = settingsStorage.getValue(KEY_ICON_PATH).getString(null);
        // The null check keeps makeProperUnixPath from being called when no icon is configured, so
        // an absent path comes back as null.
        if (iconPath != null) {
            return FileUtils.makeProperUnixPath(iconPath);
        }
        return null;
    }
}
