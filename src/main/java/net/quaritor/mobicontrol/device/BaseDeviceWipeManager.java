/*
 * Shared base for device wipe managers: it checks that device administration is active, records a
 * wipe event in the journal, and then hands the actual wipe to a subclass hook. wipeDevice leads
 * to doWipeInternalStorage and wipeDeviceAndExternalStorage leads to
 * doWipeInternalAndExternalStorage. Subclasses get the SD card manager, the logger and a check on
 * whether external storage can be wiped.
 */
package net.quaritor.mobicontrol.device;

import android.content.Context;

import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.sdcard.SdCardException;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.util.Assert;

public abstract class BaseDeviceWipeManager implements DeviceWipeManager {
    private final DeviceAdministrationManager deviceAdministrationManager;
    private final SdCardManager sdCardManager;
    private final Context context;
    private final EventJournal journal;
    private final Logger logger;
    private final AndroidPlatform androidPlatform;

    public BaseDeviceWipeManager(Context context,
                                 DeviceAdministrationManager deviceAdministrationManager,
                                 SdCardManager sdCardManager,
                                 AndroidPlatform androidPlatform,
                                 EventJournal journal,
                                 Logger logger) {
        Assert.notNull(context, "context parameter can't be null.");
        Assert.notNull(deviceAdministrationManager, "deviceAdministrationManager parameter can't be null.");
        Assert.notNull(sdCardManager, "sdCardManager parameter can't be null.");
        Assert.notNull(androidPlatform, "androidPlatform parameter can't be null.");
        Assert.notNull(journal, "journal parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");

        this.context = context;
        this.deviceAdministrationManager = deviceAdministrationManager;
        this.sdCardManager = sdCardManager;
        this.journal = journal;
        this.logger = logger;
        this.androidPlatform = androidPlatform;
    }

    @Override
    public void wipeDevice() {
        // Without an active device admin nothing is journaled and the subclass is not called; the
        // attempt only produces a log error.
        if (deviceAdministrationManager.isAdminActive()) {
            // The journal event is written before the subclass wipe runs, so it is recorded even
            // if the wipe then ends the process.
            journal.infoEvent(context.getString(R.string.str_eventlog_action_wipe));
            doWipeInternalStorage();
        } else {
            getLogger().error("to wipe you need to enable device administrator");
        }
    }

    @Override
    public void wipeDeviceAndExternalStorage() {
        if (deviceAdministrationManager.isAdminActive()) {
            journal.infoEvent(context.getString(R.string.str_eventlog_action_wipe));
            doWipeInternalAndExternalStorage();
        } else {
            getLogger().error("to wipe you need to enable device administrator");
        }
    }

    /**
     * Runs only after the admin check and the journal entry in wipeDevice.
     */
    protected abstract void doWipeInternalStorage();

    /**
     * Runs only after the admin check and the journal entry in wipeDeviceAndExternalStorage.
     */
    protected abstract void doWipeInternalAndExternalStorage();

    protected boolean canWipeExternalStorage() {
        try {
            // All three must hold: SDK level 9 or higher, storage not emulated, and removable
            // storage present. On SDK 8, for example, the result is false and the SD card manager
            // is never queried.
            return androidPlatform.getSdkVersion() > 8 &&
                    !getSdCardManager().isStorageEmulated() &&
                    getSdCardManager().hasRemovableStorage();
        } catch (SdCardException e) {
            // A failure while querying the SD card is treated as "cannot wipe" rather than passed
            // to the caller.
            return false;
        }
    }

    protected SdCardManager getSdCardManager() {
        return sdCardManager;
    }

    protected Logger getLogger() {
        return logger;
    }
}
