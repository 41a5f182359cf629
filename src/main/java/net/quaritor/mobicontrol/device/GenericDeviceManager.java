package net.quaritor.mobicontrol.device;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Device manager of a device without an MDM: it can lock the screen but not reboot.
 */
public class GenericDeviceManager extends BaseDeviceManager {
    private final Logger logger;

    @Inject
    public GenericDeviceManager(final Context context, final EventJournal journal, final Logger logger) {
        super(journal, context);
        this.logger = logger;
    }

    @Override
    public void reboot(final String reason) {
        logger.warn("[GenericDeviceManager][reboot] Reboot is not supported on this device (%s)", reason);
    }
}
