package net.quaritor.comm;

import java.io.File;

import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * Name, size and modification time of a file; transfer state of a file is kept in the settings
 * section named after it.
 */
public class FileInfo {
    private final String name;
    private final long size;
    private final long lastModified;

    private FileInfo(String name, long size, long lastModified) {
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
    }

    public static FileInfo getFileInfo(String fullFileName) {
        final File file = new File(fullFileName);
        return new FileInfo(file.getName(), file.length(), file.lastModified());
    }

    public static void deleteSection(SettingsStorage storage, String fileName) {
        storage.deleteSection(fileName);
    }

    @Override
    public String toString() {
        return "FileInfo{" + name + ", size=" + size + ", lastModified=" + lastModified + '}';
    }
}
