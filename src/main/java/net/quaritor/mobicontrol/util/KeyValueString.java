package net.quaritor.mobicontrol.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered "key=value" pairs. serialize() puts one pair per line ("\r\n"), asPipedString() joins
 * them with '|'. When read back, both line breaks and '|' end a pair; a value holding either (or
 * starting with the quote character) is written between quote characters, with inner quote
 * characters doubled.
 */
public class KeyValueString {

    private static final char DEFAULT_QUOTE = '"';
    private static final char PIPE = '|';
    private static final char EQUALS = '=';
    private static final String LINE_SEPARATOR = "\r\n";

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final char quote;

    public KeyValueString() {
        quote = DEFAULT_QUOTE;
    }

    /**
     * Reads the pairs of the given text, with the given quote character.
     */
    public KeyValueString(final String text, final char quote) {
        this.quote = quote;
        deserialize(text);
    }

    public void addString(final String key, final String value) {
        values.put(key, value);
    }

    public void addInt(final String key, final int value) {
        values.put(key, value);
    }

    public void addKey(final String key, final int value) {
        addInt(key, value);
    }

    /**
     * @return the value's text, or null when the key is absent
     */
    public String getString(final String key) {
        final Object value = values.get(key);
        return (value != null) ? value.toString() : null;
    }

    /**
     * @return the value, or the default when the key is absent or not a number
     */
    public int getInt(final String key, final int defaultValue) {
        final String value = getString(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the value, or the default when the key is absent or not a number
     */
    public long getLong(final String key, final long defaultValue) {
        final String value = getString(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    public void remove(final String key) {
        values.remove(key);
    }

    public int size() {
        return values.size();
    }

    /**
     * The pairs themselves, in insertion order.
     */
    public Map<String, Object> getHashtable() {
        return values;
    }

    public String serialize() {
        return join(LINE_SEPARATOR);
    }

    public String asPipedString() {
        return join(String.valueOf(PIPE));
    }

    /**
     * Adds the pairs of the text; text without '=' and empty keys are skipped.
     */
    public void deserialize(final String text) {
        if (text == null) {
            return;
        }
        final StringBuilder token = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == quote) {
                if (quoted && i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    token.append(quote);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (!quoted && (c == '\r' || c == '\n' || c == PIPE)) {
                addPair(token.toString());
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        addPair(token.toString());
    }

    @Override
    public String toString() {
        return asPipedString();
    }

    private void addPair(final String pair) {
        final int pos = pair.indexOf(EQUALS);
        if (pos > 0) {
            final String key = pair.substring(0, pos).trim();
            if (key.length() > 0) {
                values.put(key, pair.substring(pos + 1));
            }
        }
    }

    private String join(final String separator) {
        final StringBuilder builder = new StringBuilder();
        for (final Map.Entry<String, Object> entry : values.entrySet()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(entry.getKey()).append(EQUALS).append(quoteIfNeeded(String.valueOf(entry.getValue())));
        }
        return builder.toString();
    }

    private String quoteIfNeeded(final String value) {
        if (value.indexOf('\r') < 0 && value.indexOf('\n') < 0 && value.indexOf(PIPE) < 0 && value.indexOf(quote) < 0) {
            return value;
        }
        final String doubled = value.replace(String.valueOf(quote), String.valueOf(quote) + quote);
        return quote + doubled + quote;
    }
}
