package net.quaritor.mobicontrol.snapshot;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.encryption.EncryptionManager;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Snapshot item which describes various hardware encryption capabilities of the device.
 *
 * Stores as a bit mask in one numeral where every bit tells about current device capability.
 * Bits with values:
 *     0x01 - Device supports encryption of internal storage.
 *     0x02 - Device supports encryption of external storage.
 *     0x04 - Internal storage is encrypted.
 *     0x08 - External storage is encrypted.
 */
public class EncryptionStatus implements SnapshotItem {
    public static final String NAME = "HardwareEncryptionCaps";

    public static final int SNAPSHOT_EXTERNAL_ENCRYPTED_BITFLAG = 0x08;
    public static final int SNAPSHOT_INTERNAL_ENCRYPTED_BITFLAG = 0x04;
    public static final int SNAPSHOT_EXTERNAL_ENCRYPTION_SUPPORTED_BITFLAG = 0x02;
    public static final int SNAPSHOT_INTERNAL_ENCRYPTION_SUPPORTED_BITFLAG = 0x01;
    public static final int SNAPSHOT_ENCRYPTION_UNKNOWN_BITFLAG = 0;

    private final EncryptionManager encryptionManager;

    @Inject
    EncryptionStatus(final EncryptionManager encryptionManager){
        this.encryptionManager = encryptionManager;
    }

    @Override
    public void add(KeyValueString snapshot) {
        int bitFlag = 0x00;

        bitFlag += this.encryptionManager.isInternalStorageEncryptionSupported() ? SNAPSHOT_INTERNAL_ENCRYPTION_SUPPORTED_BITFLAG : 0x00;
        bitFlag += this.encryptionManager.isExternalStorageEncryptionSupported() ? SNAPSHOT_EXTERNAL_ENCRYPTION_SUPPORTED_BITFLAG : 0x00;
        bitFlag += this.encryptionManager.isInternalStorageEncrypted() ? SNAPSHOT_INTERNAL_ENCRYPTED_BITFLAG : 0x00;
        bitFlag += this.encryptionManager.isExternalStorageEncrypted() ? SNAPSHOT_EXTERNAL_ENCRYPTED_BITFLAG : 0x00;

        snapshot.addString(NAME, String.valueOf(bitFlag));
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return true;
    }
}
