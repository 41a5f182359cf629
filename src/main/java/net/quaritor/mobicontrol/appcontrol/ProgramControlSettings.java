/*
 * Stores program-control state in SettingsStorage across two sections: the mode and the package
 * list in the PRC section, and a counted blocked-app list in the blocked section. Blocked apps are
 * written as a Count key plus Package entries at indices 0 to Count-1, and are read back by
 * walking those indices. storeBlockedApps replaces the whole list, while addBlockedApp appends at
 * the current count. clearSection deletes both sections, and clearBlockedSection deletes only the
 * blocked one.
 */
package net.quaritor.mobicontrol.appcontrol;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Application control settings layer for store application list to settings storage
 */

public class ProgramControlSettings {

    /**
     * Prefix that marks package entries in the PRC section; getPackageNames skips every other key
     * there, such as Mode.
     */
    @VisibleForTesting static final String KEY_PRC_HEAD = "PRC";
    @VisibleForTesting static final String SECTION_BLOCKED = "PRCBlockedList";
    @VisibleForTesting static final String SECTION_PRC = "PRCList";

    @VisibleForTesting static final StorageKey KEY_MODE = StorageKey.forSectionAndKey(SECTION_PRC, "Mode");
    @VisibleForTesting static final StorageKey KEY_BLOCKED_COUNT = StorageKey.forSectionAndKey(SECTION_BLOCKED, "Count");
    @VisibleForTesting static final StorageKey KEY_BLOCKED = StorageKey.forSectionAndKey(SECTION_BLOCKED, "Package");

    private final SettingsStorage settingsStorage;

    @Inject
    public ProgramControlSettings(final SettingsStorage settingsStorage) {
        Assert.notNull(settingsStorage, "settingsStorage should not be null");
        this.settingsStorage = settingsStorage;
    }

    /**
     * The order follows the section's key set; values under keys without the prefix are dropped.
     */
    public List<String> getPackageNames() {
        final SettingsStorageSection section = settingsStorage.getSection(SECTION_PRC);
        final List<String> result = new ArrayList<>(section.keySet().size());
        for (final String key : section.keySet()) {
            final String packageName = section.get(key).getString();
            if (key.startsWith(KEY_PRC_HEAD)) {
                result.add(packageName);
            }
        }
        return result;
    }

    public void setMode(final ProgramControlMode mode) {
        settingsStorage.setValue(KEY_MODE, StorageValue.fromInt(mode.getValue()));
    }

    public ProgramControlMode getMode() {
        // A missing mode reads as 0 before ProgramControlMode.fromInt maps it.
        return ProgramControlMode.fromInt(settingsStorage.getValue(KEY_MODE).getInteger(0));
    }

    public void clearSection() {
        settingsStorage.deleteSection(SECTION_PRC);
        settingsStorage.deleteSection(SECTION_BLOCKED);
    }

    public void clearBlockedSection() {
        settingsStorage.deleteSection(SECTION_BLOCKED);
    }

    public Collection<String> getBlockedApps() {

        // A set, so duplicate stored names collapse into one and the stored order is not kept.
        final Set<String> blockedApps = new HashSet<>();
        // A missing count reads as 0 and gives an empty result; indices with no value are skipped,
        // so a count of 3 with only entries 0 and 2 yields two names.
        final int count = settingsStorage.getValue(KEY_BLOCKED_COUNT).getInteger(0);

        for (int i = 0; i < count; i++) {
            final String packageName = settingsStorage.getValue(KEY_BLOCKED.at(i)).getString(null);
            if (packageName != null) {
                blockedApps.add(packageName);
            }
        }

        return blockedApps;
    }

    public void storeBlockedApps(final Collection<String> blockedApps) {
        // Deleting the section first keeps entries past the new count, left over from a longer
        // earlier list, from remaining in storage.
        settingsStorage.deleteSection(SECTION_BLOCKED);
        settingsStorage.setValue(KEY_BLOCKED_COUNT, StorageValue.fromInt(blockedApps.size()));

        int index = 0;
        for (final String packageName : blockedApps) {
            settingsStorage.setValue(KEY_BLOCKED.at(index), StorageValue.fromString(packageName));
            index++;
        }
    }

    public void addBlockedApp(final String packageName) {
        // Appends at index count without looking for an existing copy of the name; getBlockedApps
        // later collapses any duplicates.
        final int count = settingsStorage.getValue(KEY_BLOCKED_COUNT).getInteger(0);
        settingsStorage.setValue(KEY_BLOCKED.at(count), StorageValue.fromString(packageName));
        settingsStorage.setValue(KEY_BLOCKED_COUNT, StorageValue.fromInt(count + 1));
    }
}
