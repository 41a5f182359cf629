/*
 * Builds a folder tree in memory: each FolderInfo keeps its path plus lists of files and child
 * folders added in call order, and toString prints the whole subtree.
 */
package net.quaritor;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.FileInfo;

/**
 * A folder with the files and sub folders found in it.
 */
public class FolderInfo {
    private final String path;
    private final List<FileInfo> files = new ArrayList<>();
    /**
     * Both lists keep insertion order and accept duplicates; nothing here checks that an added
     * file or folder really lies under path.
     */
    private final List<FolderInfo> folders = new ArrayList<>();

    public FolderInfo(String path) {
        this.path = path;
    }

    public void add(FileInfo file) {
        files.add(file);
    }

    public void add(FolderInfo folder) {
        folders.add(folder);
    }

    @Override
    public String toString() {
        // Printing the folders list calls each child's toString in turn, so the output nests the
        // entire subtree below this folder.
        return "FolderInfo{" + path + ", files=" + files + ", folders=" + folders + '}';
    }
}
