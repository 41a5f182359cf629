package net.quaritor.mobicontrol.script;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Runs parsed script lines through the command map (command names are matched in lower case).
 * An unknown command or a command that throws counts as FAILED and the next line still runs;
 * ABORTED or TERMINATED end the script. The script result is the last non-OK result, else OK.
 */
public class CommandExecutor {
    private final Map<String, ScriptCommand> commands;
    private final Logger logger;

    @Inject
    public CommandExecutor(final Map<String, ScriptCommand> commands, final Logger logger) {
        this.commands = commands;
        this.logger = logger;
    }

    public CommandResult execute(final List<String[]> lines) {
        CommandResult scriptResult = CommandResult.OK;
        for (String[] line : lines) {
            final CommandResult result = execute(line[0], Arrays.copyOfRange(line, 1, line.length));
            if (result != CommandResult.OK) {
                scriptResult = result;
            }
            if (result == CommandResult.ABORTED || result == CommandResult.TERMINATED) {
                break;
            }
        }
        return scriptResult;
    }

    private CommandResult execute(final String name, final String[] args) {
        final ScriptCommand command = commands.get(name.toLowerCase(Locale.ENGLISH));
        if (command == null) {
            logger.error("[CommandExecutor][execute] unknown command: %s", name);
            return CommandResult.FAILED;
        }
        try {
            final CommandResult result = command.execute(args);
            logger.debug("[CommandExecutor][execute] %s %s -> %s", name, Arrays.toString(args), result);
            return result;
        } catch (RuntimeException e) {
            logger.error("[CommandExecutor][execute] command " + name + " failed", e);
            return CommandResult.FAILED;
        }
    }
}
