package net.quaritor.remotecontrol;

/**
 * Frame of the remote-control (PocketComm) protocol carried on the deployment server link:
 * 4 signature bytes "PCMS", an int total size (little-endian), then the remote-control payload.
 */
public final class PocketCommMsg {
    public static final int HEADER_SIZE = 8;
    private static final byte[] SIGNATURE = {'P', 'C', 'M', 'S'};

    private PocketCommMsg() {
    }

    /**
     * @return the total size of the PocketComm frame at offset, or 0 when the bytes are no
     * complete PocketComm frame
     */
    public static int getMsgSize(byte[] data, int offset, int length) {
        if (length < HEADER_SIZE) {
            return 0;
        }
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (data[offset + i] != SIGNATURE[i]) {
                return 0;
            }
        }
        final int size = (data[offset + 4] & 0xFF)
                | (data[offset + 5] & 0xFF) << 8
                | (data[offset + 6] & 0xFF) << 16
                | (data[offset + 7] & 0xFF) << 24;
        return (size >= HEADER_SIZE && size <= length) ? size : 0;
    }
}
