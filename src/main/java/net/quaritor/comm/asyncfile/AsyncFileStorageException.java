package net.quaritor.comm.asyncfile;

/**
 * Writing a received file block failed.
 */
public class AsyncFileStorageException extends Exception {

    public AsyncFileStorageException(Throwable cause) {
        super(cause);
    }
}
