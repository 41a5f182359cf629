/*
 * Adds the device IMEI to a snapshot under the key SerialNumber, reading it once at construction
 * and leaving the key out when it is null or empty.
 */
package net.quaritor.mobicontrol.identification;

import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.hardware.HardwareInfo;
import net.quaritor.mobicontrol.snapshot.SnapshotItem;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Snapshot item reporting the device IMEI as its serial number.
 */
public class DeviceSerialNumber implements SnapshotItem {
    private final String value;
    public static final String NAME = "SerialNumber";

    @Inject
    public DeviceSerialNumber(HardwareInfo hardwareInfo) {
        this.value = hardwareInfo.getImei();
    }

    @Override
    public void add(KeyValueString items) {
        if (!TextUtils.isEmpty(value)) {
            items.addString(NAME, value);
        }
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        // Reports that this item is not required for a partial snapshot.
        return false;
    }
}
