package net.quaritor.comm.misc;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Growable byte buffer with one cursor for writing and reading, as the wire protocol lays data out:
 * ints and longs little-endian, a string as an int byte count followed by its UTF-8 bytes, a nested
 * buffer as an int byte count followed by its bytes.
 */
public class SotiDataBuffer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int INITIAL_CAPACITY = 64;

    private byte[] data;
    private int length;
    private int position;

    public SotiDataBuffer() {
        data = new byte[INITIAL_CAPACITY];
    }

    /**
     * Wraps a copy of the given bytes; the cursor is at the start.
     */
    public SotiDataBuffer(byte[] bytes, int offset, int count) {
        data = Arrays.copyOfRange(bytes, offset, offset + count);
        length = count;
    }

    public int getLength() {
        return length;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        if (position < 0 || position > length) {
            throw new IndexOutOfBoundsException("position " + position + " length " + length);
        }
        this.position = position;
    }

    /**
     * The backing array; only the first {@link #getLength()} bytes are data.
     */
    public byte[] getArray() {
        return data;
    }

    /**
     * A copy of the data bytes.
     */
    public byte[] getRawData() {
        return Arrays.copyOf(data, length);
    }

    public void clear() {
        length = 0;
        position = 0;
    }

    private void ensureCapacity(int needed) {
        if (needed > data.length) {
            data = Arrays.copyOf(data, Math.max(needed, data.length * 2));
        }
    }

    public void write(byte[] bytes, int offset, int count) {
        ensureCapacity(position + count);
        System.arraycopy(bytes, offset, data, position, count);
        position += count;
        if (position > length) {
            length = position;
        }
    }

    public void writeInt(int value) {
        ensureCapacity(position + 4);
        putInt(value, position);
        position += 4;
        if (position > length) {
            length = position;
        }
    }

    public void writeLong(long value) {
        writeInt((int) value);
        writeInt((int) (value >>> 32));
    }

    public void writeString(String value) throws IOException {
        final byte[] bytes = value == null ? new byte[0] : value.getBytes(UTF8);
        writeInt(bytes.length);
        write(bytes, 0, bytes.length);
    }

    public void writeBuffer(SotiDataBuffer buffer) throws IOException {
        writeInt(buffer.getLength());
        write(buffer.getArray(), 0, buffer.getLength());
    }

    /**
     * Overwrites the int at the given position, leaving the cursor where it is.
     */
    public void updateInt(int value, int pos) {
        if (pos < 0 || pos + 4 > length) {
            throw new IndexOutOfBoundsException("position " + pos + " length " + length);
        }
        putInt(value, pos);
    }

    private void putInt(int value, int pos) {
        data[pos] = (byte) value;
        data[pos + 1] = (byte) (value >>> 8);
        data[pos + 2] = (byte) (value >>> 16);
        data[pos + 3] = (byte) (value >>> 24);
    }

    private void require(int count) throws EOFException {
        if (count < 0 || position + count > length) {
            throw new EOFException("need " + count + " bytes at " + position + ", length " + length);
        }
    }

    public int readInt() throws IOException {
        require(4);
        final int value = (data[position] & 0xFF)
                | (data[position + 1] & 0xFF) << 8
                | (data[position + 2] & 0xFF) << 16
                | (data[position + 3] & 0xFF) << 24;
        position += 4;
        return value;
    }

    public long readLong() throws IOException {
        final long low = readInt() & 0xFFFFFFFFL;
        final long high = readInt();
        return (high << 32) | low;
    }

    public String readString() throws IOException {
        final int count = readInt();
        require(count);
        final String value = new String(data, position, count, UTF8);
        position += count;
        return value;
    }

    public SotiDataBuffer readBuffer() throws IOException {
        final int count = readInt();
        require(count);
        final SotiDataBuffer buffer = new SotiDataBuffer(data, position, count);
        position += count;
        return buffer;
    }

    @Override
    public String toString() {
        return "SotiDataBuffer{length=" + length + ", position=" + position + '}';
    }
}
