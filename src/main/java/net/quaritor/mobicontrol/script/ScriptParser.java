package net.quaritor.mobicontrol.script;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.macro.MacroReplacer;

/**
 * Splits a script into command lines. Each line has its macros replaced, then is split on
 * whitespace; text between double quotes stays one argument and keeps its quotes. Blank lines are
 * skipped. The first token of a line is the command name.
 */
public class ScriptParser {
    private final MacroReplacer macroReplacer;

    @Inject
    public ScriptParser(final MacroReplacer macroReplacer) {
        this.macroReplacer = macroReplacer;
    }

    public List<String[]> parse(final String script) {
        final List<String[]> lines = new ArrayList<>();
        for (String line : script.split("\r?\n|\r")) {
            final List<String> tokens = tokenize(macroReplacer.process(line.trim()));
            if (!tokens.isEmpty()) {
                lines.add(tokens.toArray(new String[tokens.size()]));
            }
        }
        return lines;
    }

    private static List<String> tokenize(final String line) {
        final List<String> tokens = new ArrayList<>();
        final StringBuilder token = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            final char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                token.append(c);
            } else if (Character.isWhitespace(c) && !quoted) {
                if (token.length() > 0) {
                    tokens.add(token.toString());
                    token.setLength(0);
                }
            } else {
                token.append(c);
            }
        }
        if (token.length() > 0) {
            tokens.add(token.toString());
        }
        return tokens;
    }
}
