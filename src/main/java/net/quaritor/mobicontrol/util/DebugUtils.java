/*
 * Formats a stack trace as text, appending each element's toString followed by a newline.
 */
package net.quaritor.mobicontrol.util;

public final class DebugUtils {

    private DebugUtils() {
    }

    /**
     * One frame per line.
     */
    public static String stackTraceToString(final StackTraceElement[] stackTrace) {
        final StringBuilder builder = new StringBuilder();
        for (final StackTraceElement element : stackTrace) {
            // An empty array gives "", and a '\n' also follows the last frame.
            builder.append(element).append('\n');
        }
        return builder.toString();
    }
}
