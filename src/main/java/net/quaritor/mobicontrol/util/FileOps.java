/*
 * Wraps one File and forwards existence, directory and mkdirs checks to it, so callers work on the
 * path through an instance.
 */
package net.quaritor.mobicontrol.util;

import java.io.File;

/**
 * File operations on one path.
 */
public class FileOps {

    private final File file;

    public FileOps(final File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean mkdirs() {
        return file.mkdirs();
    }
}
