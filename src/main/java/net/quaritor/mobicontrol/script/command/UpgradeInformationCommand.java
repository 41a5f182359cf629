/*
 * Drives the installer progress UI for the "__upgradeinfo" script command. An argument of "end"
 * launches EnrollmentActivity with the progress_bar_stop action. Any other argument is taken as a
 * total block count. In that case it silently announces INSTALLER_CONNECTED_TO_DS, then sends a
 * progress_bar_start message with "apply" as its action. The count is carried in a bundle under
 * "totalBlocks".
 */
package net.quaritor.mobicontrol.script.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageBusException;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;

public class UpgradeInformationCommand implements ScriptCommand {

    /**
     * Bundle key for the block count, which progress bar listeners read from the start message.
     */
    public static final String TOTAL_BLOCKS = "totalBlocks";
    public static final String NAME = "__upgradeinfo";

    private final Logger logger;
    private final Context context;
    private final MessageBus messageBus;

    @Inject
    public UpgradeInformationCommand(final Logger logger,
                                     final Context context,
                                     final MessageBus messageBus) {
        this.logger = logger;
        this.context = context;
        this.messageBus = messageBus;
    }

    @Override
    public CommandResult execute(final String[] args) {
        if (args.length < 1) {
            logger.error("not enough parameters for __upgradeinfo command");
            return CommandResult.FAILED;
        }
        // The match is exact and case-sensitive, so "END" is treated as a number.
        if ("end".equals(args[0])) {
            finishProgressBar();
        } else {
            messageBus.sendMessageSilently("net.quaritor.mobicontrol.INSTALLER_CONNECTED_TO_DS");
            // A value that is not a number makes Integer.valueOf throw NumberFormatException, and
            // execute does not catch it. Otherwise the result is unboxed to int.
            startProgressBar(Integer.valueOf(args[0]));
        }
        return CommandResult.OK;
    }

    private void startProgressBar(final int totalBlocks) {
        final Bundle bundle = new Bundle();
        bundle.putInt(TOTAL_BLOCKS, totalBlocks);
        final Message message = new Message("net.quaritor.mobicontrol.installer.progress_bar_start", "apply", bundle);
        try {
            messageBus.sendMessage(message);
        } catch (MessageBusException e) {
            // A bus failure is only logged, and execute still returns OK.
            logger.error("error starting progress bar for installer: ", e);
        }

    }

    private void finishProgressBar() {
        logger.debug("[UpgradeInformationCommand] launching EnrollmentActivity");
        final Intent intent = new Intent(context, EnrollmentActivity.class);
        intent.setAction("net.quaritor.mobicontrol.installer.progress_bar_stop");
        // This flag is needed to start an activity when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
