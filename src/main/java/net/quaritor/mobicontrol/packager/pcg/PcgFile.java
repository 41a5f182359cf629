/*
 * Opens a package archive and parses its manifest during construction, splitting the lines into
 * Chunk entries and plain headers; the ZIP stays open so later calls can read entries. The
 * expected order is: construct, run the Directory checks of API level and free space, call
 * extractFiles to unpack every chunk, then use the script and chunk getters, and finally call end
 * to close the archive. The script getters return unpacked paths only after extraction. If
 * construction fails, the archive is closed before the exception is rethrown.
 */
package net.quaritor.mobicontrol.packager.pcg;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.packager.exception.PackageException;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.IOUtils;

/**
 * A package (PCG) file: a ZIP archive whose entry {@value #MANIFEST} (UTF-8 lines of
 * {@code key=value}) describes it:
 * <pre>
 * Version=1.0
 * MinOsVersion=21            (optional, lowest Android API level)
 * MaxOsVersion=35            (optional, highest Android API level)
 * Chunk=&lt;kind&gt;,&lt;flags&gt;,&lt;entry name&gt;[,&lt;destination path&gt;]
 * </pre>
 * One Chunk line per entry; kinds are those of {@link Chunk.Kind} (File chunks need a destination,
 * which may hold macros such as %sdcard%), flags those of {@link Chunk}. Every other line is a
 * header.
 */
public class PcgFile {
    public static final String MANIFEST = "pcg.ini";
    private static final String CHUNK_KEY = "Chunk";
    private static final String VERSION_KEY = "Version";
    private static final String MIN_OS_KEY = "MinOsVersion";
    private static final String MAX_OS_KEY = "MaxOsVersion";

    private final String fileName;
    private final Logger logger;
    private final Environment environment;
    private final ZipFile zipFile;
    /**
     * Kept in manifest order; a key repeated in the manifest keeps its first position but takes
     * its last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Chunks in manifest order; the script getters take the first chunk of each kind from this
     * order.
     */
    private final List<Chunk> chunks = new ArrayList<>();
    /**
     * Inner-class instance that shares this file's headers, chunks and archive.
     */
    private final Directory directory = new Directory();

    public PcgFile(final String fileName, final Environment environment, final Logger logger) throws PackageException, IOException {
        this.fileName = fileName;
        this.environment = environment;
        this.logger = logger;
        // Opened outside the try: if opening fails there is nothing to close, and the exception
        // goes straight to the caller.
        zipFile = new ZipFile(fileName);
        try {
            readManifest();
        } catch (PackageException | IOException e) {
            end();
            throw e;
        }
    }

    private void readManifest() throws PackageException, IOException {
        final ZipEntry manifest = zipFile.getEntry(MANIFEST);
        if (manifest == null) {
            throw new PackageException("No " + MANIFEST + " in package " + fileName);
        }
        final BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(manifest), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                final int separator = line.indexOf('=');
                // Requiring separator > 0 skips lines with no '=' and lines that start with '=',
                // so blank lines and empty keys are ignored silently.
                if (separator > 0) {
                    final String key = line.substring(0, separator).trim();
                    final String value = line.substring(separator + 1).trim();
                    // The Chunk key matches case-insensitively, but header keys are stored as
                    // written, so getVersion finds only a key spelled exactly Version.
                    if (CHUNK_KEY.equalsIgnoreCase(key)) {
                        chunks.add(parseChunk(value));
                    } else {
                        headers.put(key, value);
                    }
                }
            }
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    private Chunk parseChunk(final String value) throws PackageException {
        // The limit of 4 keeps commas inside the destination: "File,1,a.txt,%sdcard%/x,y" splits
        // into File, 1, a.txt and %sdcard%/x,y, so entry names cannot contain commas.
        final String[] fields = value.split(",", 4);
        try {
            final Chunk.Kind kind = Chunk.Kind.valueOf(fields[0].trim());
            final int flags = Integer.parseInt(fields[1].trim());
            // A destination, when present, has its macros resolved through Environment; a
            // destination given on a non-File chunk is kept as well.
            final String destination = fields.length > 3 ? environment.getRealPath(fields[3].trim()) : null;
            if (kind == Chunk.Kind.File && destination == null) {
                throw new PackageException("No destination for file chunk: " + value);
            }
            return new Chunk(kind, flags, fields[2].trim(), destination);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            throw new PackageException("Invalid chunk: " + value);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public Map<String, String> getHeaders() {
        // Returns the live map, not a copy, so changes made by callers affect this package.
        return headers;
    }

    public String getVersion() {
        return headers.get(VERSION_KEY);
    }

    public Directory getDirectory() {
        return directory;
    }

    /**
     * Unpacks every chunk into {@code <outPath>/<package file name>.d/<entry name>}, with the entry's time.
     */
    public void extractFiles(final String outPath) throws IOException, PackageException {
        // Example: fileName /data/pkgs/app.pcg with outPath /tmp gives the folder /tmp/app.pcg.d.
        final File folder = new File(outPath, new File(fileName).getName() + ".d");
        for (Chunk chunk : chunks) {
            final ZipEntry entry = zipFile.getEntry(chunk.getEntryName());
            if (entry == null) {
                throw new PackageException("No entry " + chunk.getEntryName() + " in package " + fileName);
            }
            final File target = new File(folder, chunk.getEntryName());
            // An entry name such as ../x resolves outside the folder and is rejected. Appending
            // the separator also stops a sibling such as /tmp/app.pcg.dx from matching the prefix.
            if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                throw new PackageException("Invalid entry " + chunk.getEntryName() + " in package " + fileName);
            }
            final File parent = target.getParentFile();
            // Entry names may contain subfolders, so each target's parent folder is created when
            // needed.
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create folder " + parent);
            }
            final InputStream in = zipFile.getInputStream(entry);
            // FileOutputStream truncates any existing file at the target, so re-extracting
            // overwrites earlier output.
            final OutputStream out = new FileOutputStream(target);
            try {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
            // ZipEntry reports -1 when the archive stores no time for the entry; the file then
            // keeps its extraction time.
            if (entry.getTime() != -1) {
                target.setLastModified(entry.getTime());
            }
            // Set only after the copy succeeds; if a chunk throws midway, it and every later chunk
            // keep a null unpacked path.
            chunk.setUnpackedPath(target.getAbsolutePath());
            logger.debug("[PcgFile][extractFiles] %s", chunk);
        }
    }

    public String getPreinstallScriptFileName() {
        return getScriptFileName(Chunk.Kind.PreInstall);
    }

    public String getMainScriptFileName() {
        return getScriptFileName(Chunk.Kind.Install);
    }

    public String getPostinstallScriptFileName() {
        return getScriptFileName(Chunk.Kind.PostInstall);
    }

    public String getPreUninstallScriptFileName() {
        return getScriptFileName(Chunk.Kind.PreUninstall);
    }

    public String getPostUninstallScriptFileName() {
        return getScriptFileName(Chunk.Kind.PostUninstall);
    }

    public List<Chunk> getUserScripts() {
        return getChunks(Chunk.Kind.UserScript);
    }

    /**
     * Closes the package file.
     */
    public void end() {
        try {
            // Close errors are logged, not thrown, so the constructor's failure path can call this
            // without hiding the original exception.
            zipFile.close();
        } catch (IOException e) {
            logger.error("[PcgFile][end] cannot close " + fileName, e);
        }
    }

    private String getScriptFileName(final Chunk.Kind kind) {
        final List<Chunk> scripts = getChunks(kind);
        // Null when the package has no chunk of this kind or extractFiles has not run yet; if
        // there are several, only the first in manifest order counts.
        return scripts.isEmpty() ? null : scripts.get(0).getUnpackedPath();
    }

    private List<Chunk> getChunks(final Chunk.Kind kind) {
        final List<Chunk> result = new ArrayList<>();
        for (Chunk chunk : chunks) {
            if (chunk.getKind() == kind) {
                result.add(chunk);
            }
        }
        // A new filtered list on each call, wrapped read-only; the Chunk objects in it are shared.
        return Collections.unmodifiableList(result);
    }

    /**
     * The package's requirements and its APK and file entries.
     */
    public class Directory {

        /**
         * @throws PackageException if the device's API level is outside MinOsVersion..MaxOsVersion
         */
        public void checkPackageOSVersion() throws PackageException {
            final int sdk = Build.VERSION.SDK_INT;
            // Missing bounds default to the extreme int values, so a package without them passes,
            // and both bounds are inclusive. Example: MinOsVersion=21 and MaxOsVersion=30 on API
            // 33 throws, as does a non-numeric bound.
            if (sdk < getIntHeader(MIN_OS_KEY, Integer.MIN_VALUE) || sdk > getIntHeader(MAX_OS_KEY, Integer.MAX_VALUE)) {
                throw new PackageException("Package " + fileName + " does not support API level " + sdk);
            }
        }

        /**
         * @return true if the unpack folder has room for every entry of the package
         */
        public boolean checkAvailableMemory() throws IOException {
            // Free space is measured on the Environment storage folder, which is created first if
            // it is missing.
            final File folder = new File(environment.getStorageFolder());
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create folder " + folder);
            }
            long needed = 0;
            for (Chunk chunk : chunks) {
                final ZipEntry entry = zipFile.getEntry(chunk.getEntryName());
                // Chunks whose entry is missing are skipped, and getSize returns -1 for an unknown
                // size, so such entries add nothing. Sizes are uncompressed bytes, so two 4 MB
                // chunks need 8 MB.
                if (entry != null && entry.getSize() > 0) {
                    needed += entry.getSize();
                }
            }
            // getUsableSpace returns 0 when the folder cannot be queried, so any nonzero need then
            // fails.
            return folder.getUsableSpace() >= needed;
        }

        public List<Chunk> getApkFiles() {
            return getChunks(Chunk.Kind.Apk);
        }

        public List<Chunk> getFiles() {
            return getChunks(Chunk.Kind.File);
        }

        private int getIntHeader(final String key, final int defaultValue) throws PackageException {
            final String value = headers.get(key);
            if (value == null) {
                return defaultValue;
            }
            try {
                // A non-numeric header value is reported as a package error instead of escaping as
                // a NumberFormatException.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new PackageException("Invalid " + key + ": " + value);
            }
        }
    }
}
