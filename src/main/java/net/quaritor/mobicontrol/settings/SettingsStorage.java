package net.quaritor.mobicontrol.settings;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Settings kept as "Section.Key" = value pairs.
 */
public interface SettingsStorage {

    void clearAll();

    /**
     * Never returns null; a missing setting gives an empty value.
     */
    @NotNull
    StorageValue getValue(StorageKey key);

    boolean setValue(StorageKey key, StorageValue newValue);

    void deleteKey(StorageKey key);

    /**
     * Never returns null; a missing section gives an empty one.
     */
    @NotNull
    SettingsStorageSection getSection(String sectionName);

    /**
     * Replaces the section's stored keys with the keys of the given section.
     */
    void setSection(SettingsStorageSection section);

    List<SettingsStorageSection> getAllSections();

    void deleteSection(String sectionName);
}
