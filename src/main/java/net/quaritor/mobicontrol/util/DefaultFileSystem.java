/*
 * Carries out file operations on the local file system, so callers work through the FileSystem
 * interface. Reading, copying and listing use java.io streams and Files. Folder copy, folder
 * delete and folder listing recurse through subdirectories. Mode changes go through Android's
 * android.os.FileUtils.setPermissions, while ownership changes start a "chown" process through
 * executeShellCommand. Failures in that process are logged with the injected Logger, not thrown.
 */
package net.quaritor.mobicontrol.util;

import com.google.inject.Inject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import net.quaritor.FolderInfo;
import net.quaritor.comm.FileInfo;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * The boolean results of mkdir and delete are not checked, so partial failures in copyFolder and
 * deleteFolder pass silently.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
public class DefaultFileSystem implements FileSystem {

    private static final String TEMP_FILE_PREFIX = "mobi";

    private final Logger logger;

    @Inject
    public DefaultFileSystem(Logger logger) {
        this.logger = logger;
    }

    @Override
    public byte[] readFile(String certificateFile) throws IOException {
        // The file is read one byte at a time, with the BufferedInputStream keeping this from
        // turning into one system read per byte. Both streams are closed even if a read throws.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream reader = new BufferedInputStream(new FileInputStream(certificateFile));
        try {
            int read;
            while ((read = reader.read()) >= 0) {
                baos.write(read);
            }
        } finally {
            reader.close();
            baos.close();
        }
        return baos.toByteArray();
    }

    @Override
    public FileOps getFileOps(String fileName) {
        File file = new File(fileName);
        return new FileOps(file);
    }

    @Override
    public File[] listFiles(final String path, FilenameFilter filenameFilter) {
        File fd = new File(path);
        return fd.listFiles(filenameFilter);
    }

    @Override
    public void grantReadAccess(String fileName) throws IOException {
        // Octal 0755 gives the owner read, write and execute, and gives group and others read and
        // execute.
        grantPermissions(new File(fileName), 0755);
    }

    @Override
    public void copyFile(String src, String target) throws IOException {

        InputStream in = null;
        OutputStream out = null;

        // Each stream is closed quietly in finally, so a failed open of the target still closes
        // the already opened source.
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(target));
            IOUtils.copyStream(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    @Override
    public void copyFolder(File src, File target) throws IOException {

        // Directories are recreated under target and their entries copied one by one by recursion;
        // a plain file ends the recursion in copyFile. For example, src/a/b.txt becomes
        // target/a/b.txt.
        if (src.isDirectory()) {

            if (!target.exists()) {
                target.mkdir();
            }

            String files[] = src.list();

            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(target, file);

                copyFolder(srcFile, destFile);
            }
        } else {
            copyFile(src.getPath(), target.getPath());
        }
    }

    @Override
    public void deleteFolder(File target) {
        // Children are removed depth first because File.delete removes a directory only when it is
        // empty.
        if (target.exists()) {
            File[] files = target.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }

            target.delete();
        }
    }

    @Override
    public String determineFileEncoding(String file) throws IOException {

        String result = FileUtils.determineFileEncoding(file);

        return result;
    }

    /**
     * Get folder information and optionally get information of subfolders.
     *
     * @param strDir Folder
     * @param withSubFolders get subfolder information if true
     */
    @Override
    public FolderInfo getFolderInfo(String strDir, boolean withSubFolders) throws IOException {
        // strDir is joined to entry names by plain concatenation, so it is expected to end with a
        // path separator. Recursive calls keep that form through addTrailingPathSeparator. A
        // missing path or a plain file returns an empty FolderInfo.
        FolderInfo list = new FolderInfo(strDir);

        File dir = new File(strDir);

        if (dir.exists()) {

            // Process only expected folders.
            if (dir.isDirectory()) {
                String[] files = dir.list();

                if (files != null) {

                    for (String strFile : files) {

                        String fullFileName = strDir + strFile;
                        // If this is a directory.
                        if (FileUtils.isDirectory(fullFileName)) {
                            // Without withSubFolders, a subfolder is added as an empty FolderInfo
                            // that holds only its path.
                            list.add(withSubFolders
                                    ? getFolderInfo(strDir + FileUtils.addTrailingPathSeparator(strFile), withSubFolders)
                                    : new FolderInfo(strDir + FileUtils.addTrailingPathSeparator(strFile)));

                        } else {

                            // Add file object to folder.
                            list.add(FileInfo.getFileInfo(fullFileName));
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * synchronized, so only one command runs at a time. Stderr is merged into stdout and read to
     * end of stream, so the child never stalls on a full pipe. The process is destroyed afterwards
     * in every case.
     */
    public synchronized void executeShellCommand(String[] cmdAttributes) {
        Process p = null;
        try {
            ProcessBuilder b = new ProcessBuilder(Arrays.asList(cmdAttributes)).redirectErrorStream(true);
            p = b.start();

            // Drain the process output until it finishes.
            InputStream in = p.getInputStream();
            while (in.read() != -1) {
            }
        } catch (IOException e) {
            logger.error("Exception", e);
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    @Override
    public void grantPermissions(File targetFile, int permission) {
        // Passing -1 for uid and gid changes only the mode.
        android.os.FileUtils.setPermissions(targetFile.getAbsolutePath(), permission, -1, -1);
    }

    @Override
    public void grantOwnership(File targetFile, String ownerName) {
        String[] cmdAttributes = { "chown", ownerName,
                targetFile.getPath() };

        executeShellCommand(cmdAttributes);
    }

    @Override
    public void grantFolderAccessPermissions(File file, String appDir) {
        File permissionFile = file;

        // Walks from file up through its parents, setting 0771 on each one. The walk stops at the
        // folder whose path string equals appDir, which is left unchanged, or at the root. For
        // example, file /d/app/x/y with appDir /d/app changes y and x. Because the match is by
        // exact string, an appDir with a trailing separator never matches, and the walk goes on to
        // the root.
        while (permissionFile != null && !appDir.equals(permissionFile.getPath())) {
            grantPermissions(permissionFile, 0771);
            permissionFile = permissionFile.getParentFile();
        }
    }

    @Override
    public File createTempFile(String destinationDir) throws IOException {

        File 	targetFile;

        // Create temporary file in target directory.
        targetFile = File.createTempFile(TEMP_FILE_PREFIX, null, new File(destinationDir));

        return targetFile;
    }
}
