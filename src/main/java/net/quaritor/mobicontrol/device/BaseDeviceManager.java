/*
 * Partial DeviceManager: screen locking goes through DevicePolicyManager.lockNow and storage
 * presence through the external storage state. Reboot is left to subclasses, which also get the
 * event journal and the context through protected getters.
 */
package net.quaritor.mobicontrol.device;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Environment;

import net.quaritor.mobicontrol.event.EventJournal;

/**
 * Screen lock through the device policy manager; rebooting is the device's own.
 */
public abstract class BaseDeviceManager implements DeviceManager {
    private final EventJournal journal;
    private final Context context;

    protected BaseDeviceManager(final EventJournal journal, final Context context) {
        this.journal = journal;
        this.context = context;
    }

    @Override
    public void lockScreen() {
        final DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // lockNow throws SecurityException unless the app is an active device admin with the
        // force-lock policy.
        devicePolicyManager.lockNow();
    }

    @Override
    public boolean isExternalStoragePresent() {
        // Only the fully mounted state counts, so a read-only mount or a removed card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    protected Context getContext() {
        return context;
    }

    protected EventJournal getJournal() {
        return journal;
    }
}
