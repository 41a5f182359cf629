/*
 * Device manager that sends reboot requests to the MDM facade's EnterpriseDeviceManager instead of
 * PowerManager.
 */
package net.quaritor.mobicontrol.device;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.event.EventJournal;

public class MdmV1DeviceManager extends BaseDeviceManager {

    /**
     * Fully qualified to avoid a clash with this package's own EnterpriseDeviceManager class.
     */
    private final net.quaritor.mobicontrol.android.mdm.facade.EnterpriseDeviceManager enterpriseDeviceManager;

    @Inject
    public MdmV1DeviceManager(final EventJournal journal,
                              final Context context,
                              final net.quaritor.mobicontrol.android.mdm.facade.EnterpriseDeviceManager edm) {
        super(journal, context);
        this.enterpriseDeviceManager = edm;
    }

    @Override
    public void reboot(final String reason) {
        // The reason string is passed to the facade unchanged.
        enterpriseDeviceManager.reboot(reason);
    }

}
