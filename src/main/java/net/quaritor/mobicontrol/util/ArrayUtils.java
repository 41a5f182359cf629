package net.quaritor.mobicontrol.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * @return a copy of the array, or null for null
     */
    public static byte[] copyByteArray(final byte[] source) {
        if (source == null) {
            return null;
        }
        final byte[] copy = new byte[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        return copy;
    }

    /**
     * Each byte as two upper-case hex digits.
     */
    public static String bytes2String(final byte[] bytes) {
        return StringUtils.byteArrayToHex(bytes);
    }
}
