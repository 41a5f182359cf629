package net.quaritor.mobicontrol.script;

/**
 * One script command. The command name is the key it is bound under in the command map; the
 * arguments are the rest of the script line, with quotes kept.
 */
public interface ScriptCommand {

    /**
     * @param args arguments following the command name (may be empty, never null)
     * @return command result
     */
    CommandResult execute(String[] args);
}
