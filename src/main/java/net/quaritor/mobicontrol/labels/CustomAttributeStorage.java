package net.quaritor.mobicontrol.labels;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Custom attribute storage
 */
public class CustomAttributeStorage {
    /**
     * Section name under which every custom attribute is stored as its own key.
     */
    @VisibleForTesting
    static final String CUSTOM_ATTRIBUTES_SECTION = "CustomAttr";

    private final SettingsStorage storage;

    @Inject
    public CustomAttributeStorage(@NotNull final SettingsStorage storage) {
        // Fails at construction, so later calls never meet a null storage.
        Assert.notNull(storage, "storage should not be null");
        this.storage = storage;
    }

    /**
     * Retrieves custom attribute with specified key
     *
     * @param customKey custom attribute's key
     * @return custom attribute's value, its string representation
     */
    @NotNull
    public String getValue(final String customKey) {
        // The key is always looked up in CUSTOM_ATTRIBUTES_SECTION, so two attributes with the
        // same key share one value.
        final StorageValue value = storage.getValue(StorageKey.forSectionAndKey(CUSTOM_ATTRIBUTES_SECTION, customKey));
        return value.getString();
    }

    /**
     * Saves (replace if one already exists) attribute's value to the storage
     *
     * @param customKey   attribute's key within CUSTOM_ATTRIBUTES_SECTION
     * @param customValue attribute's value
     */
    public void setValue(@NotNull final String customKey, final String customValue) {
        storage.setValue(
                StorageKey.forSectionAndKey(CUSTOM_ATTRIBUTES_SECTION, customKey),
                StorageValue.fromString(customValue));
    }

    /**
     * Retrieves all existing custom attributes
     *
     * @return collection of custom attributes or empty collection if none exists
     */
    @NotNull
    public Map<String, String> getCustomAttributes() {
        // This is a new map built on each call, so changing it does not change stored attributes.
        // An empty section gives an empty map.
        final Map<String, String> result = new HashMap<>();
        final SettingsStorageSection section = storage.getSection(CUSTOM_ATTRIBUTES_SECTION);

        // The section supplies only the key names. Each value is read again through the storage by
        // section and key.
        for (final String key : section.keySet()) {
            result.put(key, storage.getValue(StorageKey.forSectionAndKey(CUSTOM_ATTRIBUTES_SECTION, key)).getString());
        }
        return result;
    }

}
