/*
 * A reset script command in which soft and hard resets reboot the device through DeviceManager.
 * Wipe types are still passed to the base ResetCommand, which sends them to DeviceWipeManager.
 */
package net.quaritor.mobicontrol.device;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.util.Assert;

public class EnterpriseResetCommand extends ResetCommand {
    private final DeviceManager deviceManager;

    @Inject
    /* package */ EnterpriseResetCommand(final DeviceManager deviceManager,
                                         final DeviceWipeManager deviceWipeManager,
                                         final Logger logger) {
        super(deviceWipeManager, logger);
        Assert.notNull(deviceManager);
        this.deviceManager = deviceManager;
    }

    @Override
    protected CommandResult performReset(ResetType resetType) {
        CommandResult result = CommandResult.OK;
        // The base class returns FAILED for soft and hard resets, so this override is what makes
        // them work, by mapping both to the same reboot.
        if (resetType == ResetType.SoftReset || resetType == ResetType.HardReset) {
            deviceManager.reboot("Requested by script command");
        } else {
            // Returns the base result, e.g. OK after a wipe or FAILED for any type the base does
            // not handle.
            result = super.performReset(resetType);
        }
        return result;
    }
}
