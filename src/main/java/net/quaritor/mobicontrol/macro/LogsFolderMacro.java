/*
 * Replaces %logpath% and %LOGPATH% with the app log folder path, read on each call. Other letter
 * cases are left alone.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.util.Environment;

class LogsFolderMacro implements MacroItem {
    private final Environment env;

    @Inject
    LogsFolderMacro(final Environment env) {

        this.env = env;
    }

    public String replace(final String command) {
        final String logpath = env.getAppLogFolder();
        return command.replace("%logpath%", logpath).replace("%LOGPATH%", logpath);
    }
}
