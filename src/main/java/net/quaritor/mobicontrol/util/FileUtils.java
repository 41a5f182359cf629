package net.quaritor.mobicontrol.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

    public static final String UTF_8 = "UTF-8";
    public static final String UTF_16LE = "UTF-16LE";
    public static final String UTF_16BE = "UTF-16BE";

    private static final char UNIX_SEPARATOR = '/';
    private static final char WINDOWS_SEPARATOR = '\\';

    private FileUtils() {
    }

    /**
     * Reads the byte order mark of the file: UTF-16LE, UTF-16BE or UTF-8 (also without a mark).
     */
    public static String determineFileEncoding(final String fileName) throws IOException {
        return determineFileEncoding(new FileInputStream(fileName));
    }

    /**
     * Same as {@link #determineFileEncoding(String)} for a stream, which is closed afterwards.
     */
    public static String determineFileEncoding(final InputStream in) throws IOException {
        try {
            final int first = in.read();
            final int second = in.read();
            if (first == 0xFF && second == 0xFE) {
                return UTF_16LE;
            }
            if (first == 0xFE && second == 0xFF) {
                return UTF_16BE;
            }
            return UTF_8;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static boolean isDirectory(final String fileName) {
        return new File(fileName).isDirectory();
    }

    public static String addTrailingPathSeparator(final String path) {
        return (path.length() > 0 && path.charAt(path.length() - 1) == UNIX_SEPARATOR) ? path : path + UNIX_SEPARATOR;
    }

    /**
     * Joins two path parts with exactly one separator between them.
     */
    public static String joinPath(final String folder, final String name) {
        String tail = name;
        while (tail.length() > 0 && tail.charAt(0) == UNIX_SEPARATOR) {
            tail = tail.substring(1);
        }
        return addTrailingPathSeparator(folder) + tail;
    }

    /**
     * Turns back slashes into slashes and collapses repeated slashes, e.g. "\\sdcard\\a.png" gives
     * "/sdcard/a.png".
     */
    public static String makeProperUnixPath(final String path) {
        return path.replace(WINDOWS_SEPARATOR, UNIX_SEPARATOR).replaceAll("/{2,}", "/");
    }

    /**
     * @return true when the file existed and was deleted
     */
    public static boolean deleteFileByName(final String fileName) {
        final File file = new File(fileName);
        return file.exists() && file.delete();
    }
}
