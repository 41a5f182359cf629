/*
 * Builds EmailAccountSettings objects from the flat "Email" settings section, where Count gives
 * the number of accounts and each field is stored under an indexed key. readAll walks the indices
 * from 0 to Count-1 and reads each field with read(), which turns a missing value into null. The
 * result is keyed by account id and kept in configuration order.
 */
package net.quaritor.mobicontrol.email;

import com.google.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;

/**
 * Reads the e-mail accounts of the configuration from the "Email" section: "Count", then per account
 * (indexed keys) id, type, address, incoming and outgoing server, user and password.
 */
public class EmailAccountSettingsReader {

    private static final String SECTION = "Email";
    /**
     * Unindexed key read once; the other keys are read per account with an index applied.
     */
    private static final StorageKey KEY_COUNT = StorageKey.forSectionAndKey(SECTION, "Count");
    private static final StorageKey KEY_ID = StorageKey.forSectionAndKey(SECTION, "ID");
    private static final StorageKey KEY_TYPE = StorageKey.forSectionAndKey(SECTION, "Type");
    private static final StorageKey KEY_ADDRESS = StorageKey.forSectionAndKey(SECTION, "Address");
    private static final StorageKey KEY_IN_SERVER = StorageKey.forSectionAndKey(SECTION, "InServer");
    private static final StorageKey KEY_IN_USER = StorageKey.forSectionAndKey(SECTION, "InUser");
    private static final StorageKey KEY_IN_PASSWORD = StorageKey.forSectionAndKey(SECTION, "InPassword");
    private static final StorageKey KEY_OUT_SERVER = StorageKey.forSectionAndKey(SECTION, "OutServer");
    private static final StorageKey KEY_OUT_USER = StorageKey.forSectionAndKey(SECTION, "OutUser");
    private static final StorageKey KEY_OUT_PASSWORD = StorageKey.forSectionAndKey(SECTION, "OutPassword");

    private final SettingsStorage storage;

    @Inject
    public EmailAccountSettingsReader(SettingsStorage storage) {
        this.storage = storage;
    }

    public SettingsStorage getStorage() {
        return storage;
    }

    /**
     * Accounts by id, in configuration order; accounts without an id are skipped.
     */
    public Map<String, EmailAccountSettings> readAll() {
        final Map<String, EmailAccountSettings> accounts = new LinkedHashMap<>();
        // A missing Count reads as 0 and gives an empty map; for example, Count 3 reads indices 0,
        // 1 and 2.
        final int count = storage.getValue(KEY_COUNT).getInteger(0);
        for (int index = 0; index < count; index++) {
            final String id = read(KEY_ID, index);
            // An index without an ID is skipped, but the loop still covers every index below
            // Count.
            if (id == null) {
                continue;
            }
            // A missing Type gives settings with a null type.
            final EmailAccountSettings settings = new EmailAccountSettings(id, read(KEY_TYPE, index));
            settings.setAddress(read(KEY_ADDRESS, index));
            settings.setInServer(read(KEY_IN_SERVER, index));
            settings.setInUser(read(KEY_IN_USER, index));
            settings.setInPassword(read(KEY_IN_PASSWORD, index));
            settings.setOutServer(read(KEY_OUT_SERVER, index));
            settings.setOutUser(read(KEY_OUT_USER, index));
            settings.setOutPassword(read(KEY_OUT_PASSWORD, index));
            // A later index with the same id replaces the earlier settings but keeps the first
            // one's position, as LinkedHashMap does on re-put.
            accounts.put(id, settings);
        }
        return accounts;
    }

    private String read(StorageKey key, int index) {
        // Reads the key at the given index; an absent value comes back as null rather than an
        // empty string.
        return storage.getValue(key.at(index)).getString(null);
    }
}
