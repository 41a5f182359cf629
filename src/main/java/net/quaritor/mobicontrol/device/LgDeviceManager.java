/*
 * Device manager for LG devices that reboots through the platform PowerManager and always reports
 * external storage as present.
 */
package net.quaritor.mobicontrol.device;

import android.content.Context;
import android.os.PowerManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.event.EventJournal;

public class LgDeviceManager extends BaseDeviceManager {

    @Inject
    public LgDeviceManager(Context context, EventJournal journal) {
        super(journal, context);
    }

    @Override
    public void reboot(String reason) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        pm.reboot(reason);
    }

    /**
     * Returns true without checking any storage state.
     */
    @Override
    public boolean isExternalStoragePresent() {
        return true;
    }
}
