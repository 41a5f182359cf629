/*
 * Implements Environment over the app's internal files folder. Some folders sit directly under it,
 * and the rest are nested under appdata by going through getAppDataFolder. Each getter creates its
 * folder if missing and returns the absolute path with a trailing separator, so callers can append
 * file names directly. External storage path and state come from android.os.Environment, and
 * nothing is created there.
 */
package net.quaritor.mobicontrol.util;

import android.content.Context;

import com.google.inject.Inject;

import java.io.File;

/**
 * Folders under the app's files folder; each is created when first asked for.
 */
public class AndroidEnvironment implements Environment {

    private static final String APP_DATA = "appdata";
    private static final String CONTENT = "content";
    private static final String KIOSK = "kiosk";
    private static final String PACKAGES = "pkg";
    private static final String TMP = "tmp";
    private static final String SHARED = "shared";
    private static final String LOGS = "logs";
    private static final String SCRIPTS = "scripts";
    private static final String STORAGE = "storage";

    private final Context context;

    @Inject
    public AndroidEnvironment(final Context context) {
        this.context = context;
    }

    @Override
    public String getAppDataFolder() {
        return folder(new File(context.getFilesDir(), APP_DATA));
    }

    @Override
    public String getAppContentFolder() {
        return folder(new File(context.getFilesDir(), CONTENT));
    }

    @Override
    public String getAppDataKioskFolder() {
        // Going through getAppDataFolder makes sure appdata exists first. With a files folder F,
        // the result is F/appdata/kiosk/.
        return folder(new File(getAppDataFolder(), KIOSK));
    }

    @Override
    public String getAppDataPkgFolder() {
        return folder(new File(getAppDataFolder(), PACKAGES));
    }

    @Override
    public String getAppDataTmpFolder() {
        return folder(new File(getAppDataFolder(), TMP));
    }

    @Override
    public String getAppDataSharedFolder() {
        return folder(new File(getAppDataFolder(), SHARED));
    }

    @Override
    public String getAppLogFolder() {
        return folder(new File(context.getFilesDir(), LOGS));
    }

    @Override
    public String getScriptFolder() {
        return folder(new File(context.getFilesDir(), SCRIPTS));
    }

    @Override
    public String getStorageFolder() {
        return folder(new File(getAppDataFolder(), STORAGE));
    }

    @Override
    public String getExternalStorageDirectory() {
        // Only the path is returned here, with a trailing separator; unlike the internal folders,
        // nothing is created.
        return FileUtils.addTrailingPathSeparator(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    @Override
    public boolean isExternalStorageMounted() {
        // Only the fully mounted state counts. A read-only mount reports a different state and
        // gives false.
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    @Override
    public String getRealPath(final String path) {
        return FileUtils.makeProperUnixPath(path);
    }

    private static String folder(final File dir) {
        // The mkdirs result is ignored, so the path is returned whether or not the folder could be
        // created.
        if (!dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        // The trailing separator lets every caller build file paths by simple concatenation.
        return FileUtils.addTrailingPathSeparator(dir.getAbsolutePath());
    }
}
