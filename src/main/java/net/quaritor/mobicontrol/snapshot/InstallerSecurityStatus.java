/*
 * Reports a fixed SecurityStatus value of 2 (DEVICE_ADMIN_MASK) in every snapshot, partial ones
 * included, without querying the device.
 */
package net.quaritor.mobicontrol.snapshot;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.util.KeyValueString;

public class InstallerSecurityStatus implements SnapshotItem {
    public static final String NAME = "SecurityStatus";
    private final static int DEVICE_ADMIN_MASK = 0x02;


    @Inject
    InstallerSecurityStatus() {
    }

    @Override
    public void add(KeyValueString result) {
        result.addInt(NAME, DEVICE_ADMIN_MASK);
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return true;
    }
}
