package net.quaritor.mobicontrol.util;

/**
 * Number parsing.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * @return the number the text holds, or 0 when it holds none
     */
    public static int convertToInt(final String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
