/*
 * Writes the stored device name into the snapshot under "Name", for full snapshots only.
 */
package net.quaritor.mobicontrol.snapshot;

import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.KeyValueString;

import org.jetbrains.annotations.NotNull;

public class SnapshotName  implements SnapshotItem {
    public static final String NAME = "Name";
    private final SettingsStorage storage;

    @Inject
    public SnapshotName(@NotNull SettingsStorage storage) {
        this.storage = storage;
    }

    @Override
    public void add(KeyValueString snapshot) {
        // Reads the same FULL_DEVICE_NAME key as DeviceName, so when both items are bound the
        // value appears twice under different keys.
        final String value = storage.getValue(Constants.FULL_DEVICE_NAME).getString(null);
        if (!TextUtils.isEmpty(value)) {
            snapshot.addString(NAME, value);
        }
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return false;
    }
}
