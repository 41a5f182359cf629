/*
 * Unchecked exception for storage failures, with or without an underlying cause.
 */
package net.quaritor.mobicontrol.storage;

public class StorageRuntimeException extends RuntimeException {

    public StorageRuntimeException(final String message) {
        super(message);
    }

    public StorageRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
