/*
 * Replaces the package tag with the app-data package folder path that Environment reports.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.util.Environment;

class PackageFolderMacro implements MacroItem {
    private final Environment environment;

    @Inject
    PackageFolderMacro(Environment environment) {
        this.environment = environment;
    }

    @Override
    public String replace(String source) {
        String replacer = environment.getAppDataPkgFolder();
        // String.replace treats the tag and the path literally, and only %pkg% and %PKG% are
        // matched.
        return source.replace("%pkg%", replacer).replace("%PKG%", replacer);
    }
}
