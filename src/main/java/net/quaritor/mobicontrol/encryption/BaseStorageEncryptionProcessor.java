/*
 * Drives storage encryption in steps: a pre-process call sets the admin's encryption policy,
 * doEncryptionCommon opens the system encryption screen when needed, and a post-process call drops
 * the pending encryption actions. isBatteryStatusSufficient lets callers check the charger and
 * battery condition first. Only internal storage is handled; external pre-processing throws
 * UnsupportedOperationException.
 */
package net.quaritor.mobicontrol.encryption;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * Carries out the storage encryption the user confirmed: the internal storage through the device
 * admin and the system's encryption screen. Android has no external storage encryption of its own.
 */
public class BaseStorageEncryptionProcessor {

    /**
     * Android starts encrypting only on a charger with at least this battery level.
     */
    static final int MINIMUM_BATTERY_PERCENT = 80;

    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName admin;
    private final EncryptionManager encryptionManager;
    private final PendingActionManager pendingActionManager;
    private final Logger logger;

    @Inject
    public BaseStorageEncryptionProcessor(Context context, DevicePolicyManager devicePolicyManager, @Admin ComponentName admin,
                                          EncryptionManager encryptionManager, PendingActionManager pendingActionManager, Logger logger) {
        this.context = context;
        this.devicePolicyManager = devicePolicyManager;
        this.admin = admin;
        this.encryptionManager = encryptionManager;
        this.pendingActionManager = pendingActionManager;
        this.logger = logger;
    }

    public boolean isBatteryStatusSufficient() {
        // Registering a null receiver for the sticky battery broadcast returns its last value
        // without subscribing; null means no value is known, and that counts as insufficient.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        boolean plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // The level is scaled to percent: level 41 of scale 50 gives 82, which is enough when
        // plugged, while 79 of 100 is not. A zero scale is rejected before the division.
        return plugged && scale > 0 && level * 100 / scale >= MINIMUM_BATTERY_PERCENT;
    }

    public void preProcessInternalStorage(boolean isEncrypt) {
        // The returned encryption status is only logged here and changes nothing else.
        int status = devicePolicyManager.setStorageEncryption(admin, isEncrypt);
        logger.debug("[BaseStorageEncryptionProcessor][preProcessInternalStorage] encrypt=%s, status=%s", isEncrypt, status);
    }

    public void preProcessExternalStorage(boolean isEncrypt) {
        throw new UnsupportedOperationException("External storage " + (isEncrypt ? "encryption" : "decryption") + " is not supported");
    }

    public void doEncryptionCommon(boolean isEncrypt, boolean isInternalStorage) {
        // The screen opens only to encrypt internal storage that is not yet encrypted; decrypt
        // requests and external storage do nothing here.
        if (isEncrypt && isInternalStorage && !encryptionManager.isInternalStorageEncrypted()) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
            // Required because the context may not be an activity, and starting an activity from
            // another context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Both post-process methods delete every pending encryption action, whatever isEncrypt is.
     */
    public void postProcessInternalStorage(boolean isEncrypt) {
        pendingActionManager.deleteByType(PendingActionType.ENCRYPTION);
    }

    public void postProcessExternalStorage(boolean isEncrypt) {
        pendingActionManager.deleteByType(PendingActionType.ENCRYPTION);
    }
}
