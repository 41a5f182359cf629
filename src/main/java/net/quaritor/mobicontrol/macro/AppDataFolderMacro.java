/*
 * Replaces %appdata% and %APPDATA% in a command with the app data folder path. Mixed-case forms
 * such as %AppData% are left untouched.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.util.Environment;

public class AppDataFolderMacro implements MacroItem {
    private final Environment env;

    @Inject
    AppDataFolderMacro(final Environment env) {

        this.env = env;
    }

    public String replace(final String command) {
        final String appdata = env.getAppDataFolder();
        return command.replace("%appdata%", appdata).replace("%APPDATA%", appdata);
    }

}
