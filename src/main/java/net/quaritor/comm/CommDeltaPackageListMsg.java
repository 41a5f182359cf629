/*
 * Delta package list, type 21: an int package count followed by a nested buffer with the master
 * list. The count is written as given and is not checked against the entries inside the buffer.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Packages the server has changed for the device. Body: int package count, buffer master list
 * (a leading string, then one key/value string per package).
 */
public class CommDeltaPackageListMsg extends CommMsgBase {
    public static final int MESSAGE_TYPE = 21;

    /**
     * Taken from the constructor or from the wire; nothing ties it to the number of entries in
     * masterList.
     */
    private int packagesCount;
    private SotiDataBuffer masterList = new SotiDataBuffer();

    @Inject
    public CommDeltaPackageListMsg(Logger logger) {
        super(logger, MESSAGE_TYPE);
    }

    public CommDeltaPackageListMsg(Logger logger, int packagesCount, SotiDataBuffer masterList) {
        this(logger);
        this.packagesCount = packagesCount;
        // Stores the caller's buffer itself, so later writes to that buffer change what this
        // message sends.
        this.masterList = masterList;
    }

    public int getPackagesCount() {
        return packagesCount;
    }

    public SotiDataBuffer getMasterList() {
        return masterList;
    }

    @Override
    protected boolean serialize(SotiDataBuffer buffer) throws IOException {
        // Count first, then buffer; deserialize reads them in the same order.
        buffer.writeInt(packagesCount);
        buffer.writeBuffer(masterList);
        return true;
    }

    @Override
    protected boolean deserialize(SotiDataBuffer buffer) throws IOException {
        // Reads the count and then replaces masterList with the buffer taken from the wire.
        packagesCount = buffer.readInt();
        masterList = buffer.readBuffer();
        return true;
    }
}
