package net.quaritor.mobicontrol.util;

/**
 * Argument and state checks; a failed check throws with the given message.
 */
public final class Assert {

    private Assert() {
    }

    /**
     * @throws IllegalArgumentException when the object is null
     */
    public static void notNull(final Object object, final String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNull(final Object object) {
        notNull(object, "[Assertion failed] - this argument is required; it must not be null");
    }

    /**
     * @throws IllegalArgumentException when the text is null or empty
     */
    public static void hasLength(final String text, final String message) {
        if (text == null || text.length() == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @throws IllegalArgumentException when the expression is false
     */
    public static void isTrue(final boolean expression, final String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @throws IllegalStateException when the expression is false
     */
    public static void state(final boolean expression, final String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
