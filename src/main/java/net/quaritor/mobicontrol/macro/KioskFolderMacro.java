/*
 * Replaces %kioskdata% and %KIOSKDATA% with the kiosk data folder path, the same folder
 * SpeedLbsProviderClient resolves script names in.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.util.Environment;

class KioskFolderMacro implements MacroItem {
    private final Environment env;

    @Inject
    KioskFolderMacro(final Environment env) {

        this.env = env;
    }

    public String replace(final String command) {
        final String kioskdata = env.getAppDataKioskFolder();
        return command.replace("%kioskdata%", kioskdata).replace("%KIOSKDATA%", kioskdata);
    }

}
