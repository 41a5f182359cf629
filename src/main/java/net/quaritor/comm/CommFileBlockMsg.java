/*
 * Carries one block of a file transfer in one of two wire layouts, chosen by the CONTENT bit of
 * its flags. A single status int packs the flags into the high 16 bits and the command into the
 * low 16; it is written first and read first, so a reader knows the layout before the body. A file
 * block body is the name, offset and data. A content block body is the offset, data, file id,
 * version and block count. The local path for a file block is resolved lazily from its name and
 * cached until a new block is deserialized.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.macro.AppDataFolderMacro;
import net.quaritor.mobicontrol.util.Environment;

/**
    Represents message with a file block.
    Also, used for content block message.
 */
public class CommFileBlockMsg extends CommMsgBase {
	// MessageReceived command constants
	public static final int SYNC_RESULT_STATUS_UPLOAD = 0xCA;
	/**
	 * Command codes, held in the low 16 bits of the status.
	 */
	public static final int SYNC_RESULT_STATUS_FILEBLOCK_LAST = 0xC8;
	public static final int SYNC_RESULT_STATUS_NO_MORE_FILES = 0xC9;
	public static final int SYNC_RESULT_ERROR_FILE_IO = 5;

	// Flag constants
    public static final int SYNC_FLAGS_PACKAGE = 0x01;
    /**
     * Flag bits, held in the high 16 bits of the status.
     */
    public static final int SYNC_FLAGS_USE_TEMP_FILE = 0x02;
	public static final int SYNC_FLAGS_CONTENT = 0x04;

    /**
     * getBlockSize always reports this value, whatever the data length is.
     */
    public static final int BLOCK_SIZE = 8192;
    /**
     * Appended to the resolved real path by getTmpFileName.
     */
    public static final String TEMPORARY_EXTENTION = ".mrx.tmp";

    private static final int HEXADECIMAL_16BITS = 0x10;
    public static final int HEXADECIMAL_FFFF = 0xFFFF;

    // Member fields for file block messages
    private String fileName;
    private int fileOffset;
    /**
     * Starts as an empty buffer and is replaced by setBuffer or by deserialization.
     */
    private SotiDataBuffer data;
	private int cmd;
    private int flags;
	/**
	 * Empty at construction and null after deserializing a file block. Null means getRealFileName
	 * resolves it again on its next call.
	 */
	private String realFileName;
    private final AppDataFolderMacro macroItem;

    // Additional member fields for content block messages
    private int fileId;
	private int fileVersion;
	/**
	 * Used only in the content layout; they stay 0 unless a content block is deserialized.
	 */
	private int totalBlocks;

    /*******************************************************************************************
     **  The filesystem environment provides the real path for the 'shortcut' form of a path.
     ******************************************************************************************/
    private Environment fileSystem;

    @Inject
    public CommFileBlockMsg(Logger logger, Environment fileSystem, AppDataFolderMacro macroItem) {
        super(logger, 25);
        this.fileSystem = fileSystem;
        this.macroItem = macroItem;
        fileName = "";
        realFileName = "";
        data = new SotiDataBuffer();
    }

    /**
     *  Encodes the flags (high 16 bits) and the command (low 16 bits) into a status
     *  @return status
     */
    static int buildStatus(int flags, int cmd) {
	    // The command is masked to 16 bits and the flags are rotated into the high half. For
	    // example, flags 0x04 and cmd 0xC8 give 0x000400C8.
	    return ((HEXADECIMAL_FFFF & cmd) | Integer.rotateLeft(flags, HEXADECIMAL_16BITS));
    }

    /**
     * @return Returns true, if is a content block message. False, if the message is a file block message.
     */
	public boolean isContentBlockMessage() {
		return (flags & SYNC_FLAGS_CONTENT) != 0;
	}

	/**
     * @param result Status code.
     * @return Command part of the status.
     */
    private static int getCommandFromResult(int result) {
        return result & HEXADECIMAL_FFFF;
    }

    /**
     * @param result Status code.
     * @return Flags part of the status.
     */
    private static int getFlagsFromStatus(int result) {
        // Undoes buildStatus: rotating 0x000400C8 right by 16 gives 0x00C80004, and masking it
        // gives flags 0x04.
        return Integer.rotateRight(result,HEXADECIMAL_16BITS) & HEXADECIMAL_FFFF;
    }

    public int getCommand() {
        return cmd;
    }

    public int getFlags() {
        return flags;
    }

    private void serializeFileBlock(SotiDataBuffer buf) throws IOException {
        buf.writeString(fileName);
        buf.writeInt(fileOffset);
        buf.writeBuffer(data);
    }

    private void serializeContentBlock(SotiDataBuffer buf) throws IOException {
        // TODO: The content block and file block messages are so different that we should separate
        //       them to different classes.
		buf.writeInt(fileOffset);
		buf.writeBuffer(data);
		buf.writeInt(fileId);
		buf.writeInt(fileVersion);
		buf.writeInt(totalBlocks);
    }

    /**
     *  Serialization of a file block into dataBuffer
     */
    @Override
    protected boolean serialize(SotiDataBuffer buf) throws IOException {
        // The status goes first because deserialize needs the flags from it to choose the body
        // layout.
        int status = buildStatus(flags, cmd);
        buf.writeInt(status);

		if (isContentBlockMessage()) {
			serializeContentBlock(buf);
		} else {
			serializeFileBlock(buf);
		}
        return true;
    }

    private void deserializeContentBlock(SotiDataBuffer buf) throws IOException {
        fileOffset = buf.readInt();
        data = buf.readBuffer();
        fileId = buf.readInt();
        fileVersion = buf.readInt();
        totalBlocks = buf.readInt();
    }

    private void deserializeFileBlock(SotiDataBuffer buf) throws IOException {
        fileName = buf.readString();
        fileOffset = buf.readInt();
        data = buf.readBuffer();
        // Clears the cached path so it is resolved again from the newly read name.
        realFileName = null;
    }

    /**
     *  De-serialization of a message into a messageReceived object
     */
    @Override
    protected boolean deserialize(SotiDataBuffer buf) throws IOException {
        int result = buf.readInt();
        // Must run before isContentBlockMessage, which reads flags set here.
        setStatus(result);

		if (isContentBlockMessage()) {
			deserializeContentBlock(buf);
		} else {
			deserializeFileBlock(buf);
		}
        return true;
    }

    @Override
    public String toString() {
        return "CommFileBlockMsg : fName:" + fileName + " off:" + fileOffset + " blkSz:" 
                + data.getLength() + " flg:" + flagsToString() + " cmd:" + cmdToString() ;
    }

    private String flagsToString() {
        final StringBuilder buf = new StringBuilder();
        // Prints the raw flags number; only PACKAGE and TMP get names, so the CONTENT bit shows
        // only in the number.
        buf.append(flags).append(' ');
        if ((flags & SYNC_FLAGS_PACKAGE) != 0) {
            buf.append("PACKAGE ");
        }
        if ((flags & SYNC_FLAGS_USE_TEMP_FILE) != 0) {
            buf.append("TMP ");
        }
        return buf.toString();
    }

    private String cmdToString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(cmd).append(' ');
        // The command codes are distinct, so at most one label is added, and an unknown command
        // prints as a number only.
        if (cmd == 0) {
            buf.append("OK ");
        }
        if (cmd == SYNC_RESULT_STATUS_UPLOAD) {
            buf.append("UPLOAD ");
        }
        if (cmd == SYNC_RESULT_STATUS_FILEBLOCK_LAST) {
            buf.append("LAST ");
        }
        if (cmd == SYNC_RESULT_STATUS_NO_MORE_FILES) {
            buf.append("NO_MORE ");
        }
        return buf.toString();
    }

    public String getRealFileName() {
        if (realFileName == null) {

            // Expands macros in the transferred name, maps the result to a real path, and caches
            // it until setRealFileName or a new file block replaces it.
            realFileName = fileSystem.getRealPath(macroItem.replace(fileName));
        }
        return realFileName;
    }

    public String getTmpFileName() {
        return getRealFileName() + TEMPORARY_EXTENTION;
    }

    public void setOffset(int offset) {
        fileOffset = offset;
    }

    public void setBuffer(SotiDataBuffer db) {
        data = db;
    }

    public void setStatus(int result) {
        cmd = getCommandFromResult(result);
        flags = getFlagsFromStatus(result);
    }

    public int getOffset() {
        return fileOffset;
    }

    public int getStatus() {
        return buildStatus(flags, cmd);
    }

    public int getDataLength() {
        return (data == null) ? 0 : data.getLength();
    }

    public SotiDataBuffer getBuffer() {
        return data;
    }

    /**
     * In content blocks the offset field holds the block index.
     */
    public int getCurrentBlock() {
		return fileOffset;
	}

    public int getTotalBlocks() {
		 return totalBlocks;
    }

    public int getFileId() {
		return fileId;
	}

    public int getFileVersion() {
		return fileVersion;
	}

    public int getBlockSize() {
		return BLOCK_SIZE;
	}

    public void setRealFileName(String filePath) {

        realFileName = filePath;
    }
}
