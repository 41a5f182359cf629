/*
 * Turns a server content-sync message into a broadcast on the message bus and then replies to the
 * server. Status 1 posts a "start" action carrying the file count and total byte size, and also
 * writes the block size into the message. Status 2 posts an "end" action with zeroed totals. Any
 * other status reaches a failing assertion. After the switch, the message itself is sent back as
 * the response unless it is flagged as a notification.
 */
package net.quaritor.comm.handlers;

import android.os.Bundle;

import com.google.inject.Inject;

import net.quaritor.comm.CommContentSyncMsg;
import net.quaritor.comm.CommException;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.util.Assert;

public class ContentSyncHandler extends MessageHandlerBase<CommContentSyncMsg> {
    public static final String TOTAL_FILES = "TotalFiles";
    public static final String TOTAL_SIZE = "TotalSize";
    /**
     * This value is sent back to the server as the block size for the file blocks it sends to the device.
     */
    private static final int MAX_BLOCK_SIZE = 100 * 1024;

    private final MessageBus messageBus;

    @Inject
    public ContentSyncHandler(
            OutgoingConnection connection,
            Logger logger,
            final MessageBus messageBus) {
        super(connection, logger);
        this.messageBus = messageBus;
    }

    /**
     * The sync status string becomes the message action, so listeners tell start from end by
     * action, and read the totals from the bundle under the TOTAL_FILES and TOTAL_SIZE keys.
     */
    private void postContentSyncMessage(final String syncStatus, final int totalFiles, final long totalSize) {
        final Bundle bundle = new Bundle();
        bundle.putInt(TOTAL_FILES, totalFiles);
        bundle.putLong(TOTAL_SIZE, totalSize);
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.CONTENT_SYNC", syncStatus, bundle));
    }

    @Override
    public void handle(final CommContentSyncMsg msg) throws CommException {
        getLogger().debug("[ContentSyncHandler][handle] Got sync message wit status: ", msg.getSyncStatus());
        final int status = msg.getSyncStatus();
        switch (status) {
            case 1:
                postContentSyncMessage("start", msg.getFileCount(), msg.getTotalSize());
                // The block size is set before sendResponse below, so the reply to a start carries
                // 100 * 1024 = 102400 as the block size.
                msg.setBlockSize(MAX_BLOCK_SIZE);
                break;
            case 2:
                postContentSyncMessage("end", 0, 0);
                break;
            default:
                // Assert.isTrue is given a constant false here, so any status other than 1 or 2
                // ends up in the assertion with the offending value in the text.
                Assert.isTrue(false, String.format("unknown status flag status[%d]", status));
        }
        if (!msg.isNotify()) {
            sendResponse(msg);
        }
    }

    @Override
    public String toString() {
        return "ContentSyncHandler{}";
    }
}
