/*
 * Writes a snapshot as its id, a full flag, a key-value string and a package buffer. The first
 * serialize after construction or clear is full and writes every item plus the storage totals.
 * Later calls are partial and write only the items that ask for it. The id goes up by one per
 * successful serialize, and clear(true) sets it back to 0.
 */
package net.quaritor.mobicontrol.snapshot;

import java.io.IOException;
import java.util.Map;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.hardware.MemoryInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Snapshot built from the bound snapshot items, in binding order. A full snapshot also carries
 * the internal storage size and free space.
 */
public class GenericSnapshot implements Snapshot {
    public static final String TOTAL_STORAGE = "TotalStorage";
    public static final String FREE_STORAGE = "FreeStorage";

    private final Map<String, SnapshotItem> items;
    private final Logger logger;
    private final MemoryInfo memoryInfo;
    private int snapshotId;
    private boolean fullRequired = true;

    public GenericSnapshot(final Map<String, SnapshotItem> items, final Logger logger, final MemoryInfo memoryInfo) {
        this.items = items;
        this.logger = logger;
        this.memoryInfo = memoryInfo;
    }

    @Override
    public synchronized void clear(final boolean resetId) {
        fullRequired = true;
        if (resetId) {
            snapshotId = 0;
        }
    }

    @Override
    public synchronized void serialize(final SotiDataBuffer buffer) throws IOException {
        // Read once so that the item filter, the storage lines and the written flag all agree.
        final boolean full = fullRequired;
        final KeyValueString snapshot = new KeyValueString();
        for (SnapshotItem item : items.values()) {
            if (full || item.isNeededForPartialSnapshot()) {
                item.add(snapshot);
            }
        }
        if (full) {
            snapshot.addString(TOTAL_STORAGE, String.valueOf(memoryInfo.getInternalStorageTotal()));
            snapshot.addString(FREE_STORAGE, String.valueOf(memoryInfo.getInternalStorageFree()));
        }
        logger.debug("[GenericSnapshot][serialize] id=%d full=%s %s", snapshotId, full, snapshot.serialize());
        buffer.writeInt(snapshotId);
        buffer.writeInt(full ? 1 : 0);
        buffer.writeString(snapshot.serialize());
        serializeInstalledPackages(buffer);
        // Updated only after all writes succeed, so an IOException leaves the id and fullRequired
        // unchanged, and the next call repeats the same id and kind. A typical sequence: full 0,
        // partial 1, clear(false), full 2, clear(true), full 0.
        snapshotId++;
        fullRequired = false;
    }

    /**
     * Writes a buffer of installed package strings; none here.
     */
    public void serializeInstalledPackages(final SotiDataBuffer stream) throws IOException {
        // An empty nested buffer is still written so the layout stays the same; subclasses can
        // override this method to add packages.
        stream.writeBuffer(new SotiDataBuffer());
    }

    protected Logger getLogger() {
        return logger;
    }
}
