/*
 * Parses the reset script command's optional switch into a ResetType and carries out the matching
 * action. execute() picks the type and returns FAILED for an unrecognised switch; performReset()
 * sends wipe types to DeviceWipeManager and fails on the others. Subclasses can override
 * performReset to handle more types.
 */
package net.quaritor.mobicontrol.device;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.util.Assert;

/**
 * <p>Represents the &quot;reset&quot; script command.
 * <p>The command can be invoked with an optional switch argument selecting the reset type;
 * without an argument a soft reset is performed.
 */
public class ResetCommand implements ScriptCommand {
    public static final String NAME = "reset";

    private final DeviceWipeManager deviceWipeManager;
    private final Logger logger;

    @Inject
    /* package */ ResetCommand(final DeviceWipeManager deviceWipeManager, final Logger logger) {
        Assert.notNull(deviceWipeManager);
        this.logger = logger;
        this.deviceWipeManager = deviceWipeManager;
    }

    @Override
    public CommandResult execute(final String[] arguments) {
        ResetType resetType = ResetType.SoftReset;
        if (arguments.length != 0) {
            // Only the first argument is read. It is lower-cased and its first character (the
            // switch prefix) is dropped, e.g. "/X" becomes "x". An empty first argument makes
            // substring(1) throw.
            resetType = ResetType.fromCommandSwitch(arguments[0].toLowerCase().substring(1));
        }
        // A null result from fromCommandSwitch means the switch was not recognised, and the
        // command fails without touching the device.
        return resetType == null ? CommandResult.FAILED : performReset(resetType);
    }

    protected CommandResult performReset(ResetType resetType) {
        CommandResult result = CommandResult.OK;
        switch (resetType) {
            case WipeReset:
                deviceWipeManager.wipeDevice();
                break;
            case ExtendedWipe:
                deviceWipeManager.wipeDeviceAndExternalStorage();
                break;
            // This also covers SoftReset and HardReset, so the default no-argument soft reset
            // fails here unless a subclass handles it.
            default:
                logger.warn("Not supported reset type: %s", resetType);
                result = CommandResult.FAILED;
        }
        return result;
    }
}
