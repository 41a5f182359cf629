package net.quaritor.mobicontrol.packager.pcg;

/**
 * One entry of a package: a script, an APK or a file, with its flags, its name in the package,
 * its destination (files only) and, once extracted, its unpacked path.
 */
public class Chunk {
    /** Overwrite an existing destination file. */
    public static final int FLAG_OVERWRITE = 1;
    /** Install the APK to the SD card. */
    public static final int FLAG_INSTALL_TO_EXTERNAL = 2;
    /** Keep the APK or file when the package is uninstalled. */
    public static final int FLAG_KEEP_ON_UNINSTALL = 4;
    /** Block uninstalling the APK. */
    public static final int FLAG_DISABLE_UNINSTALL = 8;
    /** Start the APK once installed. */
    public static final int FLAG_AUTORUN = 16;
    /** Overwrite an existing destination file when it is older. */
    public static final int FLAG_OVERWRITE_OLDER = 32;

    /**
     * What the entry is.
     */
    public enum Kind {
        PreInstall, Install, PostInstall, PreUninstall, PostUninstall, UserScript, Apk, File
    }

    private final Kind kind;
    private final int flags;
    private final String entryName;
    private final String destinationName;
    private String unpackedPath;

    Chunk(final Kind kind, final int flags, final String entryName, final String destinationName) {
        this.kind = kind;
        this.flags = flags;
        this.entryName = entryName;
        this.destinationName = destinationName;
    }

    public Kind getKind() {
        return kind;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getUnpackedPath() {
        return unpackedPath;
    }

    void setUnpackedPath(final String unpackedPath) {
        this.unpackedPath = unpackedPath;
    }

    public boolean isFlagSet(final int flag) {
        return (flags & flag) == flag;
    }

    public boolean hasInstallToExternalFlag() {
        return isFlagSet(FLAG_INSTALL_TO_EXTERNAL);
    }

    public boolean isUninstallationDisabled() {
        return isFlagSet(FLAG_DISABLE_UNINSTALL);
    }

    public boolean isAutoRunEnabled() {
        return isFlagSet(FLAG_AUTORUN);
    }

    @Override
    public String toString() {
        return kind + "," + flags + "," + entryName + (destinationName == null ? "" : "," + destinationName)
                + (unpackedPath == null ? "" : " -> " + unpackedPath);
    }
}
