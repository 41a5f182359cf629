package net.quaritor.comm.communication.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * Framing of the server link: each message is an int byte count (little-endian) followed by that
 * many bytes.
 */
public final class WireFormat {
    /**
     * Frames above this size are refused as corrupt.
     */
    public static final int MAX_FRAME_SIZE = 16 * 1024 * 1024;

    private WireFormat() {
    }

    public static void writeFrame(OutputStream out, SotiDataBuffer body) throws IOException {
        final int length = body.getLength();
        out.write(new byte[]{(byte) length, (byte) (length >>> 8), (byte) (length >>> 16), (byte) (length >>> 24)});
        out.write(body.getArray(), 0, length);
        out.flush();
    }

    /**
     * @return the next frame, or null when the stream ended between frames
     */
    public static SotiDataBuffer readFrame(InputStream in) throws IOException {
        final byte[] header = new byte[4];
        if (!readFully(in, header, true)) {
            return null;
        }
        final int length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16 | (header[3] & 0xFF) << 24;
        if (length < 0 || length > MAX_FRAME_SIZE) {
            throw new IOException("Bad frame size " + length);
        }
        final byte[] body = new byte[length];
        readFully(in, body, false);
        return new SotiDataBuffer(body, 0, length);
    }

    private static boolean readFully(InputStream in, byte[] data, boolean endAllowed) throws IOException {
        int read = 0;
        while (read < data.length) {
            final int count = in.read(data, read, data.length - read);
            if (count < 0) {
                if (endAllowed && read == 0) {
                    return false;
                }
                throw new EOFException("Stream ended inside a frame");
            }
            read += count;
        }
        return true;
    }
}
