package net.quaritor.mobicontrol.encryption;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.google.inject.Inject;

/**
 * Storage encryption state as the device policy manager reports it. External storage encryption
 * is not reported by the platform, so it counts as unsupported.
 */
public class EncryptionManager {
    private final DevicePolicyManager devicePolicyManager;

    @Inject
    public EncryptionManager(final Context context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public boolean isInternalStorageEncryptionSupported() {
        return devicePolicyManager.getStorageEncryptionStatus() != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
    }

    public boolean isInternalStorageEncrypted() {
        final int status = devicePolicyManager.getStorageEncryptionStatus();
        return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
    }

    public boolean isExternalStorageEncryptionSupported() {
        return false;
    }

    public boolean isExternalStorageEncrypted() {
        return false;
    }
}
