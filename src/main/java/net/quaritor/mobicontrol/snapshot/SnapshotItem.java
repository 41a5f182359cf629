package net.quaritor.mobicontrol.snapshot;

import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * One part of the device information sent to the server.
 */
public interface SnapshotItem {

    /**
     * Adds this item's key(s) and value(s) to the snapshot.
     */
    void add(KeyValueString snapshot);

    /**
     * @return true if the item is sent in partial snapshots too, false if only in full ones
     */
    boolean isNeededForPartialSnapshot();
}
