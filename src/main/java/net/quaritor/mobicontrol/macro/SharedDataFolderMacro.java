/*
 * Replaces the shared-data tag with the app-data shared folder path that Environment reports.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.util.Environment;

class SharedDataFolderMacro implements MacroItem {
    private final Environment environment;

    @Inject
    SharedDataFolderMacro(Environment environment) {
        this.environment = environment;
    }

    @Override
    public String replace(String source) {
        String replacer = environment.getAppDataSharedFolder();
        // The path is read once per call and substituted literally for the lowercase tag, then the
        // uppercase one; mixed case is ignored.
        return source.replace("%shareddata%", replacer).replace("%SHAREDDATA%", replacer);
    }
}
