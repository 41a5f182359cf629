/*
 * Persists the link between server account ids and device account ids in one settings section,
 * keyed by server id, with the value stored as "type|nativeId". Every lookup re-reads and parses
 * the whole section through getAll, so results follow the current settings and cost time linear in
 * the number of mappings. storeOrUpdate overwrites any earlier mapping for the same server id.
 */
package net.quaritor.mobicontrol.email;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * Keeps the e-mail account mappings in the settings, one key per server account id holding
 * "type|native id".
 */
public class EmailAccountIdMappingStorage {

    private static final String SECTION = "EmailAccountIdMapping";
    private static final String SEPARATOR = "|";

    private final SettingsStorage settingsStorage;

    @Inject
    public EmailAccountIdMappingStorage(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    /**
     * Keeps the mappings whose type equals one of the given types; an empty array yields an empty
     * list.
     */
    public List<EmailAccountIdMapping> getPairsForAccountType(final String[] accountTypes) {
        final List<String> types = Arrays.asList(accountTypes);
        final List<EmailAccountIdMapping> result = new ArrayList<EmailAccountIdMapping>();
        for (EmailAccountIdMapping mapping : getAll()) {
            if (types.contains(mapping.getAccountType())) {
                result.add(mapping);
            }
        }
        return result;
    }

    public EmailAccountIdMapping getAccountMapping(final String mobiControlId) {
        for (EmailAccountIdMapping mapping : getAll()) {
            if (mapping.getMobiControlId().equals(mobiControlId)) {
                return mapping;
            }
        }
        return null;
    }

    /**
     * Several server ids may point to one native id; the first one found is returned, or null if
     * there is none.
     */
    public EmailAccountIdMapping getMappingByNativeId(final String nativeId) {
        for (EmailAccountIdMapping mapping : getAll()) {
            if (mapping.getNativeId().equals(nativeId)) {
                return mapping;
            }
        }
        return null;
    }

    /**
     * The key is the server id, so storing a second mapping for the same id replaces the first.
     */
    public void storeOrUpdate(final EmailAccountIdMapping mapping) {
        settingsStorage.setValue(StorageKey.forSectionAndKey(SECTION, mapping.getMobiControlId()),
                StorageValue.fromString(mapping.getAccountType() + SEPARATOR + mapping.getNativeId()));
    }

    public void delete(final EmailAccountIdMapping mapping) {
        settingsStorage.deleteKey(StorageKey.forSectionAndKey(SECTION, mapping.getMobiControlId()));
    }

    public void clear() {
        settingsStorage.deleteSection(SECTION);
    }

    private List<EmailAccountIdMapping> getAll() {
        final SettingsStorageSection section = settingsStorage.getSection(SECTION);
        final List<EmailAccountIdMapping> result = new ArrayList<EmailAccountIdMapping>();
        for (String key : section.keySet()) {
            // A missing value reads as an empty string, which gives an empty type and an empty
            // native id.
            final String value = section.get(key).getString("");
            final int separator = value.indexOf(SEPARATOR);
            // Splits at the first separator: "I|acct" gives type "I" and native id "acct"; a value
            // without "|" (indexOf -1) gives an empty type and the whole value as the native id.
            result.add(new EmailAccountIdMapping(key, value.substring(separator + 1), value.substring(0, Math.max(separator, 0))));
        }
        return result;
    }
}
