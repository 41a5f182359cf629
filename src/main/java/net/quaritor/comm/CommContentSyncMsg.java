/*
 * Content library sync marker, type 22, with four body fields written and read in one fixed order:
 * status, file count, total size, block size. The three-argument constructor leaves blockSize at
 * 0, so senders call setBlockSize first if the value matters.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Start (status 1) or end (status 2) of a content library sync.
 * Body: int status, int file count, long total size, int block size.
 */
public class CommContentSyncMsg extends CommMsgBase {
    public static final int MESSAGE_TYPE = 22;

    private int syncStatus;
    private int fileCount;
    private long totalSize;
    /**
     * Not a constructor argument; it is set by setBlockSize or by deserialize and stays 0
     * otherwise.
     */
    private int blockSize;

    @Inject
    public CommContentSyncMsg(Logger logger) {
        super(logger, MESSAGE_TYPE);
    }

    /**
     * new CommContentSyncMsg(logger, 1, 3, 4096L) serializes as 1, 3, 4096, 0, because blockSize
     * is never assigned here.
     */
    public CommContentSyncMsg(Logger logger, int syncStatus, int fileCount, long totalSize) {
        this(logger);
        this.syncStatus = syncStatus;
        this.fileCount = fileCount;
        this.totalSize = totalSize;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public int getFileCount() {
        return fileCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Must be called before write for a non-zero block size to reach the wire.
     */
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    protected boolean serialize(SotiDataBuffer buffer) throws IOException {
        // This order (int, int, long, int) is the wire contract; deserialize reads the same
        // sequence, and totalSize is the only long.
        buffer.writeInt(syncStatus);
        buffer.writeInt(fileCount);
        buffer.writeLong(totalSize);
        buffer.writeInt(blockSize);
        return true;
    }

    @Override
    protected boolean deserialize(SotiDataBuffer buffer) throws IOException {
        syncStatus = buffer.readInt();
        fileCount = buffer.readInt();
        totalSize = buffer.readLong();
        blockSize = buffer.readInt();
        return true;
    }
}
