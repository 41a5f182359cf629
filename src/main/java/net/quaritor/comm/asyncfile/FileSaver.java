/*
 * Assembles one file from numbered blocks. On the caller's thread, addFileChunk records progress
 * counters and queues each block. A daemon Writer thread takes blocks in queue order and writes
 * each at its block position in a temp file. On a block with command 200 the writer syncs and
 * closes the file, and finish renames it, optionally moves it to the package folder and installs
 * it, and removes this saver from the shared map. After each block the writer posts a progress
 * message on the bus, and an I/O failure is kept in failedError, so the next addFileChunk call
 * throws it.
 */
package net.quaritor.comm.asyncfile;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.comm.FileInfo;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.packager.SotiPackageManager;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;

import org.jetbrains.annotations.Nullable;

/**
 * The boolean results of mkdirs, delete and similar calls are ignored here. A failure in those
 * calls shows up later, when the file is opened or renamed.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
class FileSaver {

    private static final String READ_WRITE_MODE = "rw";
    private final Environment environment;
    /**
     * These fields hold the progress of the most recently queued block. addFileChunk writes them
     * and createContentBlockNotificationMessage reads them under the same lock. The writer reads
     * them only when it posts, so they may already describe a later block than the one just
     * written.
     */
    private long currentSize, currentBlock, totalBlocks, totalSize, payloadSize;
    private int fileId, fileVersion;
    private final SettingsStorage storage;

    private String fileName;

    private final Logger logger;
    private final MessageBus messageBus;
    private final Map<String, FileSaver> savers;
    private final String key;

    private Throwable failedError;
    private final FileSystem fileSystem;
    private File file;
    private final BlockingQueue<DataBlock> chunkBuffer;
    private Thread saverThread;

    FileSaver(Context ctx, Environment environment, SettingsStorage storage, EventJournal journal,
              String dstFileName, Logger logger, MessageBus messageBus, Map<String, FileSaver> savers, String key, FileSystem fileSystem) {
        this.environment = environment;
        this.storage = storage;
        this.fileName = dstFileName;
        this.logger = logger;
        this.messageBus = messageBus;
        this.savers = savers;
        this.key = key;
        this.fileSystem = fileSystem;

        // This runs before the external-storage prefix is applied, so a bare file name has no
        // parent and no folder is created.
        createParentFolder(fileName);
        file = new File(fileName);
        chunkBuffer = new LinkedBlockingQueue<>();
        // A name with no directory part is placed under external storage by plain string
        // concatenation. If that storage is not mounted, the saver records an IOException and
        // returns without starting a thread, leaving saverThread null.
        if (file.getParent() == null) {
            if (!environment.isExternalStorageMounted()) {
                String eventMessage = ctx.getString(R.string.str_error_external_storage_not_mounted);
                journal.warningEvent(eventMessage);
                setFailedError(new IOException("External storage is not mounted"));
                return;
            } else {
                fileName = environment.getExternalStorageDirectory() + fileName;
            }
        }
        file = new File(fileName);

        saverThread = new Thread(new Writer(logger));
        saverThread.setDaemon(true);
        saverThread.setName("File saver - " + fileName);
        saverThread.start();
    }

    private static void createParentFolder(String fileName) {
        final File folder = new File(fileName);
        final File parent = folder.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    private synchronized Message createContentBlockNotificationMessage(boolean pendingFinish) {
        Bundle data = new Bundle();
        data.putLong( "current", currentSize );
        data.putLong( "current_block", currentBlock );
        data.putLong( "total_blocks", totalBlocks );
        data.putLong( "total", totalSize );
        data.putLong( "payload", payloadSize );
        data.putInt( "fileId", fileId );
        data.putInt("fileVersion", fileVersion);
        // state is 1 only on the message posted after the final block has been written and finish
        // has run; otherwise it is 0.
        data.putInt( "state", pendingFinish ? 1 : 0);

        return Message.forDestinationAndAction("net.quaritor.mobicontrol.CONTENT_SYNC", "apply", data);
    }

    public void addFileChunk(CommFileBlockMsg message) throws AsyncFileStorageException {
        // The stored failure is checked before anything is queued, so this block is dropped. The
        // entry leaves the map before the throw, so no stale saver remains.
        Throwable error = getFailedError();
        if (error != null){
            savers.remove(key);
            throw new AsyncFileStorageException(error);
        }
        DataBlock block = new DataBlock(message);
        synchronized (this) {
            currentBlock = message.getCurrentBlock();
            // Sizes are whole-block estimates computed in long arithmetic. Block 3 of 10 gives
            // currentSize 3 × BLOCK_SIZE and totalSize 10 × BLOCK_SIZE, while payloadSize holds
            // this block's real byte count.
            currentSize = currentBlock * CommFileBlockMsg.BLOCK_SIZE;
            totalBlocks = message.getTotalBlocks();
            totalSize = totalBlocks * CommFileBlockMsg.BLOCK_SIZE;
            payloadSize = block.getSize();
            fileId = message.getFileId();
            fileVersion = message.getFileVersion();
        }

        // The queue is unbounded, so offer always succeeds without blocking the caller. Blocks are
        // written in the order they are offered here.
        chunkBuffer.offer(block); //add one block
    }

    private void finish(String newName, boolean generateTrigger) {
        logger.debug("[FileSaver][finish] Finalizing package installation %s", newName);
        FileInfo.deleteSection(storage, fileName);
        File newFile = new File(newName);
        // Any existing file at the target is deleted first so renameTo can take its place.
        if (newFile.exists()) {
            logger.debug("[FileSaver][finish] Deleting existing file %s", newName);
            newFile.delete();
        }

        // A failed rename is only logged. The temp file stays behind, no error reaches the caller,
        // and the saver still leaves the map below.
        if (file.renameTo(newFile)) {
            logger.debug("[FileSaver][finish] *** Renamed %s to %s", file, newFile);
            fileSystem.grantPermissions(newFile, 493);
            logger.debug("[FileSaver][finish]  package %s granted full access", newFile);
        } else {
            logger.error("[FileSaver][finish] Failed to rename %s to %s", file, newFile);
        }

        // generateTrigger comes from bit 0 of the final block's flags. When it is set, the file
        // moves into the app's package folder under the same name and is handed to the package
        // manager's install, and an install failure is only logged.
        if(generateTrigger) {
            File packagesFile = new File(environment.getAppDataPkgFolder(), newFile.getName());
            logger.debug("[FileSaver][finish] Copying package to packages folder %s", packagesFile);
            if (packagesFile.exists()) {
                logger.debug("[FileSaver][finish] Deleted existing package %s", packagesFile);
                packagesFile.delete();
            }
            packagesFile.getParentFile().mkdirs();
            if (newFile.renameTo(packagesFile)) {
                logger.debug("[FileSaver][finish] ** Moved package from %s to %s", newFile, packagesFile);
                fileSystem.grantPermissions(packagesFile, 493);
                logger.debug("[FileSaver][finish]  package %s granted full access", newFile);
                try {
                    BaseApplication.getInjector().getInstance(SotiPackageManager.class).install(packagesFile.getName(), false);
                } catch (MobiControlException e) {
                    logger.error("[FileSaver][finish] Failed to install package " + packagesFile, e);
                }
            } else {
                logger.error("[FileSaver][finish] Failed to move package from %s to %s", newFile, packagesFile);
            }
        }
        // The entry is removed whatever the rename or install outcome, so a later block with the
        // same key starts a new saver.
        savers.remove(key);
    }

    /**
     * Holds what the writer needs from one message, taken on the caller's thread. fileOffset is a
     * block index, not a byte offset.
     */
    private static class DataBlock {
        private final byte[] data;
        private final int size;
        private final int cmd;
        private final int flags;
        private final String finalFileName;
        private final int fileOffset;

        DataBlock(CommFileBlockMsg message) {
            data = message.getBuffer().getRawData();
            size = message.getDataLength();
            cmd = message.getCommand();
            flags = message.getFlags();
            finalFileName = message.getRealFileName();
            fileOffset = message.getOffset();
        }

        public int getFileOffset() {
            return fileOffset;
        }

        public byte[] getData() {
            return data;
        }

        public int getCmd() {
            return cmd;
        }

        public int getFlags() {
            return flags;
        }

        public String getFinalFileName() {
            return finalFileName;
        }

        public int getSize() {
            return size;
        }
    }

    private class Writer implements Runnable {
        private final Logger logger;

        private Writer(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void run() {
            // The final block sets this flag. The loop then ends after that block's notification
            // is sent.
            boolean pendingFinish = false;
            setFailedError( null );
            try {
                // "rw" mode creates the file if it is missing and keeps any existing content, so
                // blocks can land at any position in any order.
                RandomAccessFile raFile = new RandomAccessFile(file, READ_WRITE_MODE);
                int blockCount = 0;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        DataBlock block = chunkBuffer.take();
                        // A block with no payload is neither written nor counted, but it is still
                        // checked for the final command.
                        if (block.getSize() > 0) {
                            raFile.seek(getFileOffset(block));
                            raFile.write(block.getData(), 0, block.getSize());
                            blockCount++;
                        }
                        // command 200 marks the final block of the file
                        if (block.getCmd() == 200) {
                            // The final block's offset is its index, so one more is the number of
                            // blocks expected; offset 9 means 10 blocks.
                            final int last = block.getFileOffset() + 1;
                            logger.debug(
                                    "[FileSaver$Writer][run] Got final block, blocks received: %s, blocks expected: %s",
                                    blockCount,
                                    last);
                            pendingFinish = true;
                        }
                        if (pendingFinish) {
                            final int flags = block.getFlags();
                            boolean generateTrigger = (flags & 1) != 0;
                            logger.debug(
                                    "[FileSaver$Writer][run] Last block received isPackage=%s blocksRecieved=%d",
                                    generateTrigger, blockCount);
                            // The data is synced to disk and the file closed before finish renames
                            // it, so the renamed file is complete. The later close in the finally
                            // block has no effect on an already closed file.
                            raFile.getFD().sync();
                            raFile.close();
                            FileSaver.this.finish(block.getFinalFileName(), generateTrigger);
                        }
                        messageBus.sendMessageAsync(createContentBlockNotificationMessage(pendingFinish));

                        if (pendingFinish) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    logger.error("InterruptedException", e);
                } finally {
                    raFile.close();
                }
            } catch (IOException ioe) {
                logger.error("IOException", ioe);
                setFailedError( ioe );
            } catch (Exception ex) {
                logger.error("Exception", ex);
                throw new IllegalStateException(ex);
            }
        }

        private long getFileOffset(DataBlock block) {
            // The cast to long comes before the multiply so large block indexes cannot overflow
            // int; index 3 maps to byte 3 × BLOCK_SIZE.
            return (long) CommFileBlockMsg.BLOCK_SIZE * block.getFileOffset();
        }
    }

    synchronized Throwable getFailedError() {
        return failedError;
    }

    private synchronized void setFailedError(@Nullable Throwable failedError) {
        this.failedError = failedError;
    }

    public void interrupt() {
        // saverThread is null when the constructor returned early on unmounted storage, and then
        // there is nothing to stop.
        if (saverThread != null) {
            saverThread.interrupt();
        }
    }
}
