package net.quaritor.mobicontrol.packager.exception;

import net.quaritor.mobicontrol.MobiControlException;

/**
 * A package file is invalid or does not suit this device.
 */
public class PackageException extends MobiControlException {
    public PackageException(final String message) {
        super(message);
    }
}
