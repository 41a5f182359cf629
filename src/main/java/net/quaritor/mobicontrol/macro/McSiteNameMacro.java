/*
 * Substitutes the stored full site name, or an empty string when none is set, for the site-name
 * tag.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.settings.SettingsStorage;

class McSiteNameMacro implements MacroItem {
    private final SettingsStorage settings;

    @Inject
    public McSiteNameMacro(SettingsStorage settings) {
        this.settings = settings;
    }

    @Override
    public String replace(String source) {
        String siteName = settings.getValue(Constants.FULL_SITE_NAME).getString("");
        // Literal replacement matches only the all-lowercase and all-uppercase tag, so
        // %McSiteName% is left untouched.
        return source.replace("%mcsitename%", siteName).replace("%MCSITENAME%", siteName);
    }
}
