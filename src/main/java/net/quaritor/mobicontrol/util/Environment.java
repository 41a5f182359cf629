package net.quaritor.mobicontrol.util;

/**
 * The agent's folders. Every folder path ends with a '/'.
 */
public interface Environment {

    String getAppDataFolder();

    String getAppContentFolder();

    String getAppDataKioskFolder();

    String getAppDataPkgFolder();

    String getAppDataTmpFolder();

    String getAppDataSharedFolder();

    String getAppLogFolder();

    String getScriptFolder();

    /**
     * Folder packages are unpacked into.
     */
    String getStorageFolder();

    String getExternalStorageDirectory();

    boolean isExternalStorageMounted();

    /**
     * A device path for a path given by the server (which may use '\' separators).
     */
    String getRealPath(String path);
}
