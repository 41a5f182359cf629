package net.quaritor.mobicontrol.snapshot;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * Device information sent to the server. The first snapshot after {@link #clear(boolean)} is full
 * (every item); later ones are partial (only items needed for partial snapshots).
 */
public interface Snapshot {

    /**
     * Makes the next snapshot a full one.
     *
     * @param resetId also restart the snapshot id at 0
     */
    void clear(boolean resetId);

    /**
     * Writes the snapshot: int snapshot id, int 1 for full / 0 for partial, string with the items
     * as a key-value string, then a buffer of installed package strings.
     */
    void serialize(SotiDataBuffer buffer) throws IOException;
}
