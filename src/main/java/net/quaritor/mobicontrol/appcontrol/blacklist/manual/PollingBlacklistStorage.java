/*
 * Persists the polling blacklist settings. The enabled flag and the blocked package names share
 * one settings section, and allowed activity names live in a second section. Each name is stored
 * as a value under a key derived from it, so adding the same name twice keeps one entry, and
 * removal needs only the name. The list getters return the stored values, not the keys.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

public class PollingBlacklistStorage {

    @VisibleForTesting
    static final String SECTION_APP_KEY = "PBL";

    @VisibleForTesting
    static final String SECTION_ACTIVITY_KEY = "PBLA";

    @VisibleForTesting
    static final String SECTION_NAME = "PollBlacklist";

    @VisibleForTesting
    static final String SECTION_NAME_ACTIVITIES = "PollBlacklistActivities";

    @VisibleForTesting
    static final StorageKey ENABLED_KEY = StorageKey.forSectionAndKey(SECTION_NAME, "enabled");

    private final SettingsStorage storage;

    @Inject
    public PollingBlacklistStorage(final SettingsStorage storage) {
        this.storage = storage;
    }

    public boolean isEnabled() {
        // An absent flag reads as false.
        return storage.getValue(ENABLED_KEY).getBoolean(false);
    }

    public boolean setEnabled(boolean enabled) {
        return storage.setValue(ENABLED_KEY, StorageValue.fromBoolean(enabled));
    }

    public void addAllowedActivity(String activityName) {
         storage.setValue(StorageKey.forSectionAndKey(SECTION_NAME_ACTIVITIES, createKeyFromActivityName(activityName)),
                 StorageValue.fromString(activityName));
    }

    public void removeAllowedActivity(String packageName) {
        storage.deleteKey(StorageKey.forSectionAndKey(SECTION_NAME_ACTIVITIES, createKeyFromActivityName(packageName)));
    }

     public List<String> getAllowedActivities() {
        SettingsStorageSection section = storage.getSection(SECTION_NAME_ACTIVITIES);
        List<String> result = new ArrayList<String>(section.size());

        for (String key : section.keySet()) {
            result.add(section.get(key).getString());
        }

        return result;
    }

    public void addBlacklistedPackage(String packageName) {
        storage.setValue(StorageKey.forSectionAndKey(SECTION_NAME, createKeyFromPackageName(packageName)),
                StorageValue.fromString(packageName));
    }

    public void removeBlockedApplication(String packageName) {
        storage.deleteKey(StorageKey.forSectionAndKey(SECTION_NAME, createKeyFromPackageName(packageName)));
    }

    public List<String> getBlockedPackages() {
        SettingsStorageSection section = storage.getSection(SECTION_NAME);
        List<String> result = new ArrayList<String>(section.size());

        for (String key : section.keySet()) {
            // The enabled flag lives in the same section as the packages, so its key is skipped to
            // keep it out of the package list.
            if (ENABLED_KEY.getKey().equals(key)) {
                continue;
            }
            result.add(section.get(key).getString());
        }

        return result;
    }

    private String createKeyFromPackageName(final String packageName) {
        // Keys use the PBL prefix with dots and slashes turned into underscores; for example,
        // "com.x/.Main" becomes "PBLcom_x__Main". The original string stays in the value.
        return SECTION_APP_KEY + packageName.replaceAll("\\.", "_").replaceAll("/", "_");
    }

    private String createKeyFromActivityName(final String activityName) {
        // Activity keys are built the same way as package keys, with the same prefix. They stay
        // apart because they are written into a different section.
        return SECTION_APP_KEY + activityName.replaceAll("\\.", "_").replaceAll("/", "_");
    }

    public void reset() {
        // Deleting this section removes the blocked packages and the enabled flag together, so
        // isEnabled afterwards reads false.
        storage.deleteSection(PollingBlacklistStorage.SECTION_NAME);
    }
}
