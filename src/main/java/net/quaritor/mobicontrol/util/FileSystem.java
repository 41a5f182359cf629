package net.quaritor.mobicontrol.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import net.quaritor.FolderInfo;

public interface FileSystem {
    /**
     * Returns the whole file contents. Throws IOException if the file cannot be opened or read.
     */
    byte[] readFile(String certificateFile) throws IOException;
    FileOps getFileOps(String googleInAppBillingKeyFile);

    /**
     * DefaultFileSystem returns null when path is not a directory or cannot be listed.
     */
    File[] listFiles(final String path, FilenameFilter filenameFilter);

    /**
     * DefaultFileSystem sets mode 0755 on the file.
     */
    void grantReadAccess(String file) throws IOException;

    /**
     * Copy file.
     *
     * @param src
     * @param target
     * @throws IOException
     */
    void copyFile(String src, String target) throws IOException;

    /**
     * Copy folder.
     *
     * @param src
     * @param target
     * @throws IOException
     */
    void copyFolder(File src, File target) throws IOException;

    /**
     * Force folder deletion.
     *
     * @param target folder to delete
     */
    void deleteFolder(File target);

    /**
     * DefaultFileSystem delegates this to FileUtils.determineFileEncoding.
     */
    String determineFileEncoding(String file) throws IOException;


    /**
     * Get folder information and optionally get information of subfolders.
     *
     * @param strDir
     *            Folder
     * @param withSubFolders
     *            get subfolder information if true
     * @return folder info
     *
     * @throws IOException
     */
    FolderInfo getFolderInfo(String strDir, boolean withSubFolders) throws IOException;

    /**
     * Grant access to the file.
     *
     * @param targetFile
     * @param filePermission
     */
    void grantPermissions(File targetFile, int filePermission);

    /**
     * Grant owner rights to the file.
     *
     * @param targetFile
     * @param user
     */
    void grantOwnership(File targetFile, String user);

    /**
     * Grants access permissions for the folder and its parent directories up to `finalParent`, excluding it.
     *
     * @param folder (child) may not be null
     * @param finalParent all parent folders will be granted permissions till this point
     */
    void grantFolderAccessPermissions(File folder, String finalParent);

    /**
     * Create temp file
     *
     * @param destinationDir
     * @return
     * @throws IOException
     */
    File createTempFile(String destinationDir) throws IOException;
}
