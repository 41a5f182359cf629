/*
 * Processes file-block messages in both directions; messages flagged as responses are ignored.
 * Content-library blocks are matched to a stored item by file id and version, and queued to the
 * async file storage under that item's path. Other blocks are masked with 0xca: a result of 202
 * means the server wants a file read, and it is streamed back in BLOCK_SIZE chunks, at most 20 per
 * request. Anything else is a downloaded block, which is queued for saving. Those non-content
 * blocks then trigger an asynchronous block_transfered notification. On disconnect, pending saves
 * are cleared, and IOExceptions leave as CommException.
 */
package net.quaritor.comm.handlers;

import android.os.Bundle;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.quaritor.comm.CommException;
import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.comm.ContentInfoItem;
import net.quaritor.comm.asyncfile.AsyncFileStorage;
import net.quaritor.comm.asyncfile.AsyncFileStorageException;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.contentmanagement.ContentLibraryStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.FileUtils;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
public class FileBlockHandler extends MessageHandlerBase<CommFileBlockMsg> {

    private final Logger logger;
    private final FileSystem fileSystem;
    private final MessageBus messageBus;

    public static final String TOTAL_SIZE = "total";
    public static final String CURRENT_SIZE = "current";
    public static final String PAYLOAD_DATA_SIZE = "payload";
    public static final String CURRENT_BLOCK = "current_block";
    public static final String TOTAL_BLOCKS = "total_blocks";
    public static final String BLOCK_NO = "blocknumber";
    public static final String FILE_ID = "fileId";
    public static final String FILE_VERSION = "fileVersion";
    public static final String STATE = "state";

    /**
     * Maximum number of file blocks sent for a single upload request, so that the
     * message dispatching thread is not blocked for too long.
     */
    private static final int UPLOAD_BATCH_BLOCKS = 20;

    /**
     * If sending a block takes at least this many milliseconds, the batch ends after the next block.
     */
    private static final int TOO_SLOW_TO_SEND = 1000;

    /**
     * One shared empty buffer replaces the payload of every reply, so acknowledgements never echo
     * the received block data back.
     */
    private static final SotiDataBuffer EMPTY_BUFFER = new SotiDataBuffer();


    private final AsyncFileStorage fileSavers;
    private final ContentLibraryStorage cmStorage;

    @Inject
    public FileBlockHandler(OutgoingConnection connection,
                            Logger logger,
                            FileSystem fileSystem,
                            MessageBus messageBus,
                            AsyncFileStorage fileSaver,
                            ContentLibraryStorage cmStorage) {
        super(connection, logger);
        this.logger = logger;
        this.fileSystem = fileSystem;
        this.messageBus = messageBus;
        this.fileSavers = fileSaver;
        this.cmStorage = cmStorage;
    }

    /**
     * Any of the bits in 0xc8 set in the status gives "off", otherwise "apply". For example,
     * status 200 & 0xc8 = 200 gives "off" and status 0 gives "apply". The bundle carries the
     * message offset as the block number.
     */
    private static Message createFileBlockNotificationMessage(final CommFileBlockMsg command) {
        final boolean terminate = (command.getStatus() & 0xc8) != 0;

        final Bundle bundle = new Bundle();
        bundle.putInt(BLOCK_NO, command.getOffset());
        return new Message("net.quaritor.mobicontrol.block_transfered",
                terminate ? "off" : "apply",
                bundle);
    }

    @Override
    public void handle(CommFileBlockMsg msg) throws CommException {
        if (msg.isResponse()) {
            return;
        }

        try {
            if (msg.isContentBlockMessage()) {
                saveFileChunk(msg);
            } else {
                // The notification is built before the upload or download runs because both
                // rewrite the status (and upload the offset) on the same message object, so the
                // notification reflects the incoming values.
                final Message message = createFileBlockNotificationMessage(msg);
                final int result = msg.getStatus();
                // Every bit of 0xca must be set to match 202 (0xca). For example, 0xcb & 0xca =
                // 0xca takes the upload path, while 0xc8 gives 0xc8 and falls to download.
                final int commandAndStatus = result & 0xca;
                if (commandAndStatus == 202) {
                    fileBlockInfoMsgUpload(msg);
                } else {
                    fileBlockDownload(msg);
                }
                messageBus.sendMessageAsync(message);
            }
        } catch (IOException e) {
            throw new CommException(e);
        }
    }

    private void saveFileChunk(CommFileBlockMsg msg) throws CommException, IOException {
        final int fileId = msg.getFileId();
        final int fileVersion = msg.getFileVersion();
        // When no item matches, the method returns without queuing anything and without sending
        // any reply for this block.
        final ContentInfoItem item = cmStorage.getItem(fileId, fileVersion);
        if (item == null) {
            logger.error("[FileBlockHandler][saveFileChunk] Could not find fileId [%d] version [%d] ", fileId, fileVersion);
            return;
        }
        final String systemPath = item.getSystemPath();
        File file = new File(systemPath);
        File parentDir = file.getParentFile();
        // The parent directories and an empty file are created before queuing, so the path exists
        // even before the asynchronous save writes to it; the boolean results are not checked.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        int rc = 0;
        try {
            // The real file name is set on the message before it is queued, so the storage
            // receives it together with the explicit path.
            msg.setRealFileName(systemPath);
            fileSavers.add(msg, systemPath);
        } catch (AsyncFileStorageException e) {
            // Status 5 marks a failed save. The payload is then emptied and the status written, so
            // the same message object becomes the reply.
            rc = 5;
            getLogger().error("Failed to save file", e);
        }
        msg.setBuffer(EMPTY_BUFFER);
        msg.setStatus(rc);
        // Notification blocks normally get no reply, but a failure (rc != 0) is always reported to
        // the server.
        if (!msg.isNotify() || rc != 0) {
            sendResponse(msg);
        }
    }

    @VisibleForTesting
    void fileBlockDownload(final CommFileBlockMsg msg) throws IOException, CommException {
        int rc = 0;
        try {
            fileSavers.add(msg);
        } catch (AsyncFileStorageException e) {
            rc = 5;
            getLogger().error("Failed to save file", e);
        }
        msg.setBuffer(EMPTY_BUFFER);
        msg.setStatus(rc);
        if (!msg.isNotify() || rc != 0) {
            sendResponse(msg);
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        // Pending queued saves are dropped only after the base class has handled the disconnect.
        fileSavers.clear();
    }


    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    @VisibleForTesting
    void fileBlockInfoMsgUpload(CommFileBlockMsg fileMsg) throws CommException, IOException {

        String fileName = fileMsg.getRealFileName();

        // With flag bit 1 (value 2) set, the upload reads from a ".mtx.tmp" sibling instead of the
        // real file, and that copy is deleted after its last block.
        if ((fileMsg.getFlags() & (1 << 1)) != 0) {
            fileName += ".mtx.tmp";
        }

        getLogger().info("[MC][fileBlockInfoMsgUpload] - fileName=%s", fileName);

        final File infile = new File(fileName);

        // The temporary copy is made fresh only at offset 0, after deleting any stale copy. Later
        // requests, with offset > 0, read the copy made by the first request.
        if ((fileMsg.getOffset() == 0) && !fileMsg.getRealFileName().equalsIgnoreCase(fileName)) {
            File srcFile = new File(fileMsg.getRealFileName());
            if (srcFile.exists() && srcFile.isFile()) {
                if (infile.exists()) {
                    infile.delete();
                }
                fileSystem.copyFile(fileMsg.getRealFileName(), fileName);
            }
        }

        // For a directory or a missing file, nothing is sent back at all, not even an error reply.
        if (infile.isDirectory()) {
            getLogger().info("Got file upload request for directory, ignore");
        } else if (!infile.exists()) {
            getLogger().info("File %s does not exist, we cannot upload it", fileName);
        } else {
            // open the input file
            FileInputStream file = new FileInputStream(fileName);
            SotiDataBuffer db = new SotiDataBuffer();

            int batchCount = UPLOAD_BATCH_BLOCKS;
            boolean remove = false;
            try {
                // The offset is a block number. For example, offset 3 skips 3 * BLOCK_SIZE bytes,
                // so the batch resumes where the previous one stopped.
                int blockNumber = fileMsg.getOffset();

                file.skip(blockNumber * CommFileBlockMsg.BLOCK_SIZE);

                int rc = 0;
                byte[] data = new byte[CommFileBlockMsg.BLOCK_SIZE];
                // batchCount is decremented in the test, so at most 20 blocks are sent. The loop
                // also stops after the first block whose rc is non-zero.
                while ((batchCount-- > 0) && (rc == 0)) {
                    int bytesRead = 0;

                    try {
                        bytesRead = file.read(data);
                        if (bytesRead < 0) {
                            bytesRead = 0;
                        }
                        // A short read ends the file with rc 200. If the file length is an exact
                        // multiple of BLOCK_SIZE, read returns -1 after the last full block; that
                        // is clamped to 0, and one extra empty block with rc 200 is sent.
                        if (bytesRead < data.length) {
                            rc = 200;
                            if (fileName.endsWith(".mtx.tmp")) {
                                remove = true;
                            }
                        }
                    } catch (IOException e) {
                        // file operation error
                        rc = 5;
                    }

                    // The one buffer is reused for every block, so it is cleared before each
                    // write; the message carries the same buffer object each time.
                    db.clear();
                    db.write(data, 0, bytesRead);

                    fileMsg.setBuffer(db);
                    fileMsg.setStatus(rc);
                    // Post-increment: this block goes out under its own number, and the counter
                    // then advances for the next block.
                    fileMsg.setOffset(blockNumber++);

                    long startSendingTime = System.currentTimeMillis();

                    // Only the block sent when batchCount has reached 0 goes out via sendResponse;
                    // earlier ones use sendMessage. A block that ends the file before the batch is
                    // full is therefore sent with sendMessage, and the loop then stops.
                    if (batchCount > 0) {
                        sendMessage(fileMsg);
                    } else {
                        sendResponse(fileMsg);
                    }


                    // Safety: so far so good but if this function takes more
                    // then TOO_SLOW_TO_SEND we will end processing:
                    if ((batchCount > 1) && ((System.currentTimeMillis() - startSendingTime) >= TOO_SLOW_TO_SEND)) {
                        // Setting 1 makes the next iteration decrement to 0, so exactly one more
                        // block is sent, as the response, and the batch ends. The batchCount > 1
                        // test keeps this from lengthening a batch that is already ending.
                        batchCount = 1;
                    }
                }
            } finally {
                // The stream is always closed. The temporary copy is removed only when its final
                // short block was read, so an interrupted batch keeps it for the next offset.
                file.close();
                if (remove) {
                    FileUtils.deleteFileByName(fileName);
                }
            }
        }
    }
}
