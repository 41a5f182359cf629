package net.quaritor.mobicontrol.macro;

/**
 * MacroReplacer chains items, passing each item's output on to the next.
 */
public interface MacroItem {
    /**
     * @param command the command to process
     * @return the processed message
     */
    String replace(final String command);
}
