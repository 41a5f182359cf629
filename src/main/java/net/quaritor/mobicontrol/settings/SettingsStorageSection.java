/*
 * Holds one named section as an insertion-ordered map from key to StorageValue, used to carry
 * whole sections to and from SettingsStorage. Equality and hash code cover the name and every
 * entry.
 */
package net.quaritor.mobicontrol.settings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The keys and values of one settings section, in the order they were put.
 */
public class SettingsStorageSection {

    private final String name;

    /**
     * Putting an existing key again replaces its value but keeps the key's first position.
     */
    private final Map<String, StorageValue> values = new LinkedHashMap<>();

    public SettingsStorageSection(@NotNull final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Never returns null; a missing key gives an empty value.
     */
    @NotNull
    public StorageValue get(final String key) {
        final StorageValue value = values.get(key);
        // A key that is absent and a key that was put with a null value both give an empty value.
        return (value != null) ? value : StorageValue.empty();
    }

    public void put(final String key, final StorageValue value) {
        values.put(key, value);
    }

    public int size() {
        return values.size();
    }

    public Set<String> keySet() {
        // keySet and values return live views of the map, so removing through them changes this
        // section.
        return values.keySet();
    }

    public Collection<StorageValue> values() {
        return values.values();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SettingsStorageSection)) {
            return false;
        }
        final SettingsStorageSection other = (SettingsStorageSection) obj;
        // Map equality ignores order, so sections with the same name and the same pairs, put in a
        // different order, are equal.
        return name.equals(other.name) && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + values.hashCode();
    }

    @Override
    public String toString() {
        return "SettingsStorageSection{name='" + name + "', values=" + values + '}';
    }
}
