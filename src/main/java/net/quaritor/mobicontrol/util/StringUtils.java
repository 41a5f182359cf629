/*
 * String helpers: literal split and join, upper-case hex encoding and decoding of byte arrays,
 * adding and removing surrounding double quotes, null to empty, and SHA-1 hashing. getSha1 hashes
 * the UTF-8 bytes and hex-encodes the digest with byteArrayToHex, so its result is 40 upper-case
 * hex digits.
 */
package net.quaritor.mobicontrol.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static final char QUOTE = '"';

    private StringUtils() {
    }

    /**
     * Splits on the literal separator; empty parts are kept.
     */
    public static List<String> split(final String text, final String separator) {
        final List<String> result = new ArrayList<>();
        int start = 0;
        int pos;
        // indexOf matches the separator literally, unlike String.split, which takes a regex; e.g.
        // split("a||b", "|") gives ["a", "", "b"] and split("a|", "|") gives ["a", ""].
        while ((pos = text.indexOf(separator, start)) != -1) {
            result.add(text.substring(start, pos));
            start = pos + separator.length();
        }
        // The rest after the last separator is always added, so the list has one more entry than
        // separators found, and "" gives [""].
        result.add(text.substring(start));
        return result;
    }

    /**
     * Splits on the literal separator and keeps only the non-empty trimmed parts.
     */
    public static List<String> splitForValidTokens(final String text, final String separator) {
        final List<String> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        for (final String token : split(text, separator)) {
            final String trimmed = token.trim();
            if (trimmed.length() > 0) {
                result.add(trimmed);
            }
        }
        return result;
    }

    public static String join(final Collection<String> items, final String separator) {
        final StringBuilder builder = new StringBuilder();
        for (final String item : items) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Two upper-case hex digits per byte.
     */
    public static String byteArrayToHex(final byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // The shift keeps the sign bits but the mask drops them, so byte -1 (0xFF) gives
            // indices 15 and 15, that is "FF".
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Reverse of byteArrayToHex; either letter case is read.
     */
    public static byte[] hexToByteArray(final String hex) {
        // Each byte needs two digits, so an odd length is rejected before any decoding.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string must have an even length: " + hex.length());
        }
        final byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            final int high = Character.digit(hex.charAt(2 * i), 16);
            final int low = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for a character that is not a hex digit, e.g. the 'G' in
            // "0G".
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            // E.g. "A5": high 10 and low 5 give (10 << 4) | 5 = 165, which is stored as byte -91.
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * Wraps the text in double quotes, as WifiConfiguration wants SSIDs and keys.
     */
    public static String convertToQuotedString(final String text) {
        return QUOTE + text + QUOTE;
    }

    /**
     * Drops one pair of surrounding double quotes, if present.
     */
    public static String removeQuotes(final String text) {
        // The length check keeps a lone "\"" as it is, and only the outer pair is removed, so
        // "\"\"x\"\"" becomes "\"x\"".
        if (text != null && text.length() >= 2 && text.charAt(0) == QUOTE && text.charAt(text.length() - 1) == QUOTE) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /**
     * @return the text, or "" for null
     */
    public static String fixNull(final String text) {
        return (text == null) ? "" : text;
    }

    /**
     * SHA-1 of the UTF-8 bytes of the text, as hex.
     */
    public static String getSha1(final String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        return byteArrayToHex(digest.digest(text.getBytes("UTF-8")));
    }
}
