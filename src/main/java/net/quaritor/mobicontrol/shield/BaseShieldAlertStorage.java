/*
 * Persists a list of alerts as a settings section holding Count and Alert0 to AlertN-1. Every
 * change reads the whole list, edits it in memory and rewrites the section. The synchronized
 * methods keep one instance's read-edit-write steps from interleaving.
 */
package net.quaritor.mobicontrol.shield;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * Shield alerts that could not be sent yet, kept in a settings section of their own ("Count" and
 * indexed "Alert" entries). Subclasses give the section and the string form of their alerts.
 */
public abstract class BaseShieldAlertStorage<T extends ShieldAlert> {

    private final SettingsStorage storage;
    private final String section;

    protected BaseShieldAlertStorage(final SettingsStorage storage, final String section) {
        this.storage = storage;
        this.section = section;
    }

    public synchronized List<T> getAlerts() {
        final List<T> alerts = new ArrayList<T>();
        // A missing Count reads as 0, which gives an empty list.
        final int count = storage.getValue(StorageKey.forSectionAndKey(section, "Count")).getInteger(0);
        for (int index = 0; index < count; index++) {
            final String value = storage.getValue(StorageKey.forSectionKeyIndex(section, "Alert", index)).getString(null);
            // Missing entries are skipped, so the list can be shorter than Count.
            if (value != null) {
                alerts.add(fromString(value));
            }
        }
        return alerts;
    }

    public synchronized void store(final T alert) {
        final List<T> alerts = getAlerts();
        alerts.add(alert);
        write(alerts);
    }

    public synchronized void delete(final T alert) {
        final List<T> alerts = getAlerts();
        // remove relies on the alert's equals and removes only the first match; nothing is written
        // when no alert matches.
        if (alerts.remove(alert)) {
            write(alerts);
        }
    }

    private void write(final List<T> alerts) {
        // Deleting the section first drops stale high indexes: going from three alerts to two
        // leaves Alert0, Alert1 and Count 2, with no old Alert2 left behind.
        storage.deleteSection(section);
        for (int index = 0; index < alerts.size(); index++) {
            storage.setValue(StorageKey.forSectionKeyIndex(section, "Alert", index), StorageValue.fromString(toString(alerts.get(index))));
        }
        storage.setValue(StorageKey.forSectionAndKey(section, "Count"), StorageValue.fromInt(alerts.size()));
    }

    protected abstract T fromString(String value);

    protected abstract String toString(T alert);
}
