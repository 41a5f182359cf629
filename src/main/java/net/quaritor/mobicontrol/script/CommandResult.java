package net.quaritor.mobicontrol.script;

/**
 * Result of a script command. ABORTED and TERMINATED end the script at that line.
 */
public enum CommandResult {
    OK,
    FAILED,
    ABORTED,
    TERMINATED
}
