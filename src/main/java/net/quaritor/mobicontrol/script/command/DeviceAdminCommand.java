/*
 * Handles the "__devadmin" script command, which takes one argument. Surrounding quotes are
 * removed and the argument is parsed as an integer. A value of 1 queues a DeviceAdminPendingAction
 * with the pending action manager. Any other integer disables device admin at once. A missing
 * argument or a value that is not an integer gives FAILED.
 */
package net.quaritor.mobicontrol.script.command;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.DeviceAdminPendingAction;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.util.StringUtils;

public class DeviceAdminCommand implements ScriptCommand {
    public static final String NAME = "__devadmin";

    private final DeviceAdministrationManager administrationManager;
    private final PendingActionManager pendingActionManager;
    private final Context context;
    private final Logger logger;

    @Inject
    DeviceAdminCommand(final DeviceAdministrationManager administrationManager,
            final PendingActionManager pendingActionManager, final Context context,
            final Logger logger) {
        this.administrationManager = administrationManager;
        this.pendingActionManager = pendingActionManager;
        this.context = context;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) {
        int argsLength = args.length;

        if (argsLength < 1) {
            logger.error("privateDeviceAdmin: too few arguments. args count[%d] ", argsLength);
            return CommandResult.FAILED;
        }

        // This initial 0 is always overwritten by the parse or left unused on the failure return.
        int flag = 0;
        try {
            final String strFlag = StringUtils.removeQuotes(args[0]);
            // Only args[0] is read, and any extra arguments are ignored.
            flag = Integer.parseInt(strFlag);
        } catch (final NumberFormatException nfe) {
            logger.error("Invalid parameter format, 0 or 1 expected", nfe);
            return CommandResult.FAILED;
        }

        // Any integer other than 1 disables admin, so "0", "2" and "-1" all reach disableAdmin.
        if (flag == 1) {
            pendingActionManager.add(new DeviceAdminPendingAction(context));
        } else {
            administrationManager.disableAdmin();
        }
        return CommandResult.OK;
    }
}
