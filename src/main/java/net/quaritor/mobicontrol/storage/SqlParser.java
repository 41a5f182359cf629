package net.quaritor.mobicontrol.storage;

/**
 * Splits an SQL script into statements at each ';' outside quotes and outside "--" line comments
 * and block comments. Comments are left out of the statements. A trigger body (BEGIN ... END) is
 * kept in one statement.
 */
public final class SqlParser {

    private final String script;

    private int position;

    private SqlParser(final String script) {
        this.script = script;
    }

    public static SqlParser forScript(final String script) {
        return new SqlParser(script);
    }

    public boolean hasMoreTokens() {
        return position < script.length();
    }

    /**
     * @return the next statement without its ';' (may be blank, e.g. the text after the last ';')
     */
    public String nextStatement() {
        final StringBuilder statement = new StringBuilder();
        final StringBuilder word = new StringBuilder();
        int blockDepth = 0;
        while (position < script.length()) {
            final char c = script.charAt(position);
            final char next = (position + 1 < script.length()) ? script.charAt(position + 1) : 0;
            if (c == '-' && next == '-') {
                skipUntil("\n");
                continue;
            }
            if (c == '/' && next == '*') {
                skipUntil("*/");
                continue;
            }
            if (c == '\'' || c == '"') {
                blockDepth = endStatementWord(word, statement, blockDepth);
                copyQuoted(statement, c);
                continue;
            }
            position++;
            if (Character.isLetter(c)) {
                word.append(c);
            } else {
                blockDepth = endStatementWord(word, statement, blockDepth);
            }
            if (c == ';' && blockDepth == 0) {
                return statement.toString();
            }
            statement.append(c);
        }
        return statement.toString();
    }

    private static int endStatementWord(final StringBuilder word, final StringBuilder statement,
            final int blockDepth) {
        // The first word of a statement (e.g. BEGIN of a transaction) never opens a block
        if (statement.toString().trim().equals(word.toString())) {
            word.setLength(0);
            return blockDepth;
        }
        return endWord(word, blockDepth);
    }

    private static int endWord(final StringBuilder word, final int blockDepth) {
        int depth = blockDepth;
        final String text = word.toString();
        if ("BEGIN".equalsIgnoreCase(text)) {
            depth++;
        } else if ("END".equalsIgnoreCase(text) && depth > 0) {
            depth--;
        }
        word.setLength(0);
        return depth;
    }

    private void skipUntil(final String end) {
        final int pos = script.indexOf(end, position + 2);
        position = (pos == -1) ? script.length() : pos + end.length();
    }

    private void copyQuoted(final StringBuilder statement, final char quote) {
        statement.append(quote);
        position++;
        while (position < script.length()) {
            final char c = script.charAt(position++);
            statement.append(c);
            if (c == quote) {
                if (position < script.length() && script.charAt(position) == quote) {
                    statement.append(quote);
                    position++;
                } else {
                    return;
                }
            }
        }
    }
}
