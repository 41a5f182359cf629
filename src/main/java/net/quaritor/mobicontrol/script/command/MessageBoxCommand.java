/*
 * Shows a message box for the "showmessagebox" script command. The arguments are the message text,
 * an optional timeout and an optional script type code. It builds MessageBoxParams from them,
 * records the message text with the message manager, and then starts a modal activity using the
 * intent that the params create.
 */
package net.quaritor.mobicontrol.script.command;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.dialog.MessageBoxIcon;
import net.quaritor.mobicontrol.dialog.MessageBoxParams;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagecenter.MessageManager;
import net.quaritor.mobicontrol.modalactivity.ModalActivityManager;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.NumberUtils;
import net.quaritor.mobicontrol.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class MessageBoxCommand implements ScriptCommand {

    public static final String NAME = "showmessagebox";

    private final Context context;
    private final Logger logger;
    private final ModalActivityManager modalActivityManager;
    private final MessageManager messageManager;

    @Inject
    MessageBoxCommand(final Context context,
                      final ModalActivityManager manager,
                      final Logger logger,
                      final MessageManager messageManager) {
        Assert.notNull(context, "context parameter can't be null.");
        Assert.notNull(manager, "modalActivityManager parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");
        Assert.notNull(logger, "messageManager parameter can't be null.");

        this.messageManager = messageManager;
        this.context = context;
        this.modalActivityManager = manager;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(@NotNull final String[] args) {
        // With no arguments there is no message to show, so the command fails.
        if (args.length < 1) {
            logger.error("[MessageBoxCommand][execute] not enough parameters for %s: %s", NAME, args);
            return CommandResult.FAILED;
        }
        String message = clearMessageContents(args[0]);
        int timeout = readTimeout(args);
        MessageType messageType = readMessageType(args);

        MessageBoxIcon iconType = messageType.getIconType();
        logger.debug("[MessageBoxCommand][execute] Message type: %s, timeout: %s", messageType, timeout);

        // withType receives the dialog id rather than the script code. For example, script code 2
        // maps to MB_YES_NO, so the type is 4.
        MessageBoxParams messageBoxParams = new MessageBoxParams()
                .withMessage(message)
                .withTimeOut(timeout)
                .withIconType(iconType)
                .withType(messageType.getId());
        return notifyMessage(messageBoxParams);
    }

    private String clearMessageContents(final String message) {
        // Replaces the literal four-character sequence backslash r backslash n, not a real CR LF.
        // So "Line1\r\nLine2" in quotes becomes two lines.
        return StringUtils.removeQuotes(message).replace("\\r\\n", "\n");
    }

    private CommandResult notifyMessage(final MessageBoxParams params) {
        logger.debug("[MessageBoxCommand][notifyMessage] Sending message box: %s", params);
        // The message is stored before the modal activity starts, and the result is always OK once
        // both calls return.
        messageManager.addMessage(params.getMessage());
        modalActivityManager.startModalActivity(context, params.createIntent(context));
        return CommandResult.OK;
    }

    private int readTimeout(final String[] args) {
        // A missing second argument, or exactly "NO_TIMER", gives 0. Any other value goes through
        // NumberUtils.convertToInt.
        return (args.length <= 1 || "NO_TIMER".equals(args[1])) ? 0 : NumberUtils.convertToInt(args[1]);
    }

    private MessageType readMessageType(final String[] args) {
        // The type code is the third argument, and MB_OK is used when it is absent.
        return args.length > 2 ? MessageType.getMessageType(args[2]) : MessageType.getDefaultMessageType();
    }


}
