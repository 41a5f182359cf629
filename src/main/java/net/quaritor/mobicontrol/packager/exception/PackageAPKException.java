package net.quaritor.mobicontrol.packager.exception;

/**
 * An APK of a package could not be installed.
 */
public class PackageAPKException extends PackageException {
    private final String apkPackageName;

    public PackageAPKException(final String apkPackageName, final String message) {
        super(message);
        this.apkPackageName = apkPackageName;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }
}
