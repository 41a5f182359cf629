/*
 * Persists pending fence alerts as an indexed list in one settings section: a count key plus one
 * alert key per index. store and delete load the whole list, change it and rewrite the section.
 * All of this runs under the object's lock, so concurrent calls cannot interleave their rewrites.
 */
package net.quaritor.mobicontrol.geofence;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * Fence alerts that could not be sent yet, kept in the "GeofenceAlerts" settings section.
 */
public class GeofenceAlertStorage {

    private static final String SECTION = "GeofenceAlerts";
    private static final StorageKey KEY_COUNT = StorageKey.forSectionAndKey(SECTION, "Count");
    private static final StorageKey KEY_ALERT = StorageKey.forSectionAndKey(SECTION, "Alert");

    private final SettingsStorage storage;

    @Inject
    public GeofenceAlertStorage(final SettingsStorage storage) {
        this.storage = storage;
    }

    public synchronized List<GeofenceAlert> getAlerts() {
        final List<GeofenceAlert> alerts = new ArrayList<GeofenceAlert>();
        final int count = storage.getValue(KEY_COUNT).getInteger(0);
        for (int index = 0; index < count; index++) {
            // Missing entries are skipped, so the result can be shorter than the stored count.
            final String value = storage.getValue(KEY_ALERT.at(index)).getString(null);
            if (value != null) {
                alerts.add(GeofenceAlert.fromString(value));
            }
        }
        return alerts;
    }

    public synchronized void store(final GeofenceAlert alert) {
        final List<GeofenceAlert> alerts = getAlerts();
        alerts.add(alert);
        write(alerts);
    }

    public synchronized void delete(final GeofenceAlert alert) {
        final List<GeofenceAlert> alerts = getAlerts();
        // remove drops only the first equal alert, so of two identical alerts one stays.
        alerts.remove(alert);
        write(alerts);
    }

    private void write(final List<GeofenceAlert> alerts) {
        // Clearing the section first removes keys beyond the new size; for example, shrinking from
        // 3 alerts to 2 leaves no stale third entry.
        storage.deleteSection(SECTION);
        for (int index = 0; index < alerts.size(); index++) {
            storage.setValue(KEY_ALERT.at(index), StorageValue.fromString(alerts.get(index).toString()));
        }
        // The count is written last, after every alert key it covers.
        storage.setValue(KEY_COUNT, StorageValue.fromInt(alerts.size()));
    }
}
