/*
 * Reboots the device through the platform PowerManager and logs a debug line before doing so.
 * Everything else comes from BaseDeviceManager.
 */
package net.quaritor.mobicontrol.device;

import android.content.Context;
import android.os.PowerManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.annotation.Permission;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Declares that the REBOOT permission is needed for the PowerManager call in reboot().
 */
@Permission(id = "android.permission.REBOOT", target = PowerManager.class)
public class EnterpriseDeviceManager extends BaseDeviceManager {

    private final Logger logger;

    @Inject
    public EnterpriseDeviceManager(Context context, EventJournal journal, Logger logger) {
        super(journal, context);
        this.logger = logger;
    }

    @Override
    public void reboot(String reason) {
        logger.debug("[EnterpriseDeviceManager][reboot] Rebooting the device...");
        // reboot is called directly on the PowerManager, with the caller's reason string passed
        // through unchanged.
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        pm.reboot(reason);
    }
}
