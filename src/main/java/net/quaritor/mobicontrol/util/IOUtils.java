/*
 * Stream helpers: closing without raising IOException, copying one stream into another through an
 * 8192-byte buffer, and reading a whole stream into a string decoded from the copied bytes.
 */
package net.quaritor.mobicontrol.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    public static long copyStream(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        // read returns -1 only at end of stream, so a read of zero bytes just loops again; the
        // total is a long, so counts past Integer.MAX_VALUE still add up.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }

    public static String readToString(final InputStream in, final String encoding) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        // Neither stream is closed here, so the caller still owns in.
        return out.toString(encoding);
    }
}
