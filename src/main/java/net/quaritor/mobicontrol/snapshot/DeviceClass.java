/*
 * Adds the stored device class to the snapshot under "Class" and marks itself as needed for
 * partial snapshots.
 */
package net.quaritor.mobicontrol.snapshot;

import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.KeyValueString;

public class DeviceClass implements SnapshotItem {
    public static final String NAME = "Class";
    private final SettingsStorage storage;

    @Inject
    public DeviceClass(SettingsStorage storage) {
        this.storage = storage;
    }

    @Override
    public void add(KeyValueString snapshot) {
        final String value = storage.getValue(Constants.FULL_DEVICE_CLASS).getString(null);
        // A missing setting reads as null and an empty one as "". Both are skipped, so no blank
        // Class key is written.
        if (!TextUtils.isEmpty(value)) {
            snapshot.addString("Class", value);
        }
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return true;
    }
}
