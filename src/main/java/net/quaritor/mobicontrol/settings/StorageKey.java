package net.quaritor.mobicontrol.settings;

import org.jetbrains.annotations.NotNull;

/**
 * Names one setting: a section and a key inside it. The text form is "Section.Key".
 */
public class StorageKey {

    private static final char SEPARATOR = '.';

    private final String section;

    private final String key;

    public StorageKey(@NotNull final String section, @NotNull final String key) {
        this.section = section;
        this.key = key;
    }

    public static StorageKey forSectionAndKey(@NotNull final String section, @NotNull final String key) {
        return new StorageKey(section, key);
    }

    /**
     * Indexed keys have the index appended to the key name, e.g. ("Schedules", "Schd", 2) gives
     * "Schedules.Schd2".
     */
    public static StorageKey forSectionKeyIndex(@NotNull final String section, @NotNull final String key, final int index) {
        return new StorageKey(section, key + index);
    }

    /**
     * Parses "Section.Key"; the section ends at the first '.'.
     */
    public static StorageKey fromString(@NotNull final String sectionAndKey) {
        final int pos = sectionAndKey.indexOf(SEPARATOR);
        if (pos <= 0 || pos == sectionAndKey.length() - 1) {
            throw new IllegalArgumentException("Storage key must have the form Section.Key: " + sectionAndKey);
        }
        return new StorageKey(sectionAndKey.substring(0, pos), sectionAndKey.substring(pos + 1));
    }

    /**
     * The key of the same section with the index appended.
     */
    public StorageKey at(final int index) {
        return forSectionKeyIndex(section, key, index);
    }

    public String getSection() {
        return section;
    }

    public String getKey() {
        return key;
    }

    public String toKeyString() {
        return section + SEPARATOR + key;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StorageKey)) {
            return false;
        }
        final StorageKey other = (StorageKey) obj;
        return section.equals(other.section) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 31 * section.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return toKeyString();
    }
}
