/*
 * Runs a script sent by the server. Messages already flagged as responses are ignored. Otherwise
 * the script text is parsed into commands, the commands are executed and the result is logged.
 * Unless the message was a notification, the same message is then sent back as the response.
 */
package net.quaritor.comm.handlers;

import com.google.inject.Inject;

import net.quaritor.comm.CommException;
import net.quaritor.comm.CommScriptMsg;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandExecutor;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptParser;

/**
 * Runs a script sent by the server (macros replaced by the parser, commands by the executor),
 * then answers unless the message was a notification.
 */
public class ScriptMessageHandler extends MessageHandlerBase<CommScriptMsg> {
    private final ScriptParser scriptParser;
    private final CommandExecutor commandExecutor;

    @Inject
    public ScriptMessageHandler(OutgoingConnection connection, Logger logger,
                                ScriptParser scriptParser, CommandExecutor commandExecutor) {
        super(connection, logger);
        this.scriptParser = scriptParser;
        this.commandExecutor = commandExecutor;
    }

    @Override
    public void handle(CommScriptMsg message) throws CommException {
        // Only requests and notifications run a script, so a response that reaches this handler is
        // neither executed nor answered.
        if (message.isResponse()) {
            return;
        }
        getLogger().debug("[ScriptMessageHandler][handle] script: %s", message.getScript());
        // The parser turns the script text into commands before the executor runs them, so macros
        // are already replaced when the commands execute.
        final CommandResult result = commandExecutor.execute(scriptParser.parse(message.getScript()));
        getLogger().info("[ScriptMessageHandler][handle] script result: %s", result);
        if (!message.isNotify()) {
            // The reply is the received message itself with the response flag set; the command
            // result is only logged and is not added to the reply.
            sendResponse(message);
        }
    }
}
