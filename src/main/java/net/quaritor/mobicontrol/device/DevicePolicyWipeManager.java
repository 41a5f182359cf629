/*
 * Fills the two wipe hooks of BaseDeviceWipeManager with DevicePolicyManager.wipeData. The
 * inherited canWipeExternalStorage decides whether the external storage flag is added.
 */
package net.quaritor.mobicontrol.device;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.sdcard.SdCardManager;

/**
 * Wipes the device through the device policy manager (the agent must be device admin).
 */
public class DevicePolicyWipeManager extends BaseDeviceWipeManager {
    private final Context context;

    @Inject
    public DevicePolicyWipeManager(final Context context, final DeviceAdministrationManager deviceAdministrationManager,
                                   final SdCardManager sdCardManager, final AndroidPlatform androidPlatform,
                                   final EventJournal journal, final Logger logger) {
        super(context, deviceAdministrationManager, sdCardManager, androidPlatform, journal, logger);
        this.context = context;
    }

    @Override
    protected void doWipeInternalStorage() {
        // With flags 0, wipeData erases user data on internal storage only.
        getDevicePolicyManager().wipeData(0);
    }

    @Override
    protected void doWipeInternalAndExternalStorage() {
        // WIPE_EXTERNAL_STORAGE also erases external storage; when canWipeExternalStorage is
        // false, this call does the same as doWipeInternalStorage.
        getDevicePolicyManager().wipeData(canWipeExternalStorage() ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
    }

    private DevicePolicyManager getDevicePolicyManager() {
        // The manager is fetched from the context on each call. wipeData throws SecurityException
        // unless the app is an active device admin with the wipe-data policy.
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
