package net.quaritor.mobicontrol.packager;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Reads the manifest of an APK file through the package manager.
 */
public class ApkManifestReader {
    private final PackageInfo packageInfo;

    public ApkManifestReader(final Context context, final String apkPath) {
        packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }

    public boolean isParsedSuccessfully() {
        return packageInfo != null;
    }

    public String getPackageName() {
        return packageInfo.packageName;
    }
}
