/*
 * Reports the stored device name under "DeviceName" in full snapshots only, since
 * isNeededForPartialSnapshot returns false.
 */
package net.quaritor.mobicontrol.snapshot;

import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.KeyValueString;

public class DeviceName implements SnapshotItem {
    public static final String NAME = "DeviceName";

    private SettingsStorage storage;

    @Inject
    public DeviceName(SettingsStorage storage) {
        this.storage = storage;
    }

    @Override
    public void add(KeyValueString snapshot) {
        final String deviceName = storage.getValue(Constants.FULL_DEVICE_NAME).getString(null);
        // Null (unset) and empty names are both skipped. SnapshotName reads the same storage key
        // but writes it under "Name".
        if (!TextUtils.isEmpty(deviceName)) {
            snapshot.addString(DeviceName.NAME, deviceName);
        }
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return false;
    }
}
