/*
 * Snapshot of one installed package, built from a PackageInfo plus running and enabled flags that
 * the caller supplies. Every field is fixed at construction, and getInfo turns the snapshot into
 * one delimited line.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Information about one installed application.
 */
public class ApplicationInfo {
    private static final String SEPARATOR = "@@";

    private final String name;
    private final String packageName;
    private final String version;
    private final boolean running;
    private final boolean enabled;

    public ApplicationInfo(final PackageManager packageManager, final PackageInfo packageInfo,
                           final boolean running, final boolean enabled) {
        this.packageName = packageInfo.packageName;
        // Without applicationInfo the label cannot be loaded, so the package name is used as the
        // display name.
        this.name = packageInfo.applicationInfo == null
                ? packageInfo.packageName
                : String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager));
        // A missing version name becomes an empty string, so getInfo never writes the text "null"
        // for it.
        this.version = packageInfo.versionName == null ? "" : packageInfo.versionName;
        this.running = running;
        this.enabled = enabled;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Managed by an MDM; plain applications are not.
     */
    public boolean isManaged() {
        return false;
    }

    public boolean isUninstallationEnabled() {
        return true;
    }

    /**
     * name@@package@@version@@running@@enabled, where the flags are 1 or 0.
     */
    public String getInfo() {
        // Example: name "Maps", package "com.example.maps", version "2.1", running and not enabled
        // gives "Maps@@com.example.maps@@2.1@@1@@0".
        return name + SEPARATOR + packageName + SEPARATOR + version + SEPARATOR
                + (running ? 1 : 0) + SEPARATOR + (enabled ? 1 : 0);
    }
}
