/*
 * Runs a command through every bound macro in turn, each taking the previous one's output. Text
 * inserted by an earlier macro can therefore be replaced again by a later one.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MacroReplacer {
    private final Map<String, MacroItem> items;

    @Inject
    public MacroReplacer(@MacroItems @NotNull final Map<String, MacroItem> items) {
        this.items = items;
    }

    public String process(final String command) {
        String processed = command;
        for (MacroItem macroItem : items.values()) {
            processed = macroItem.replace(processed);
        }
        return processed;
    }
}
