/*
 * Replaces the SD card tag with the external storage directory path that Environment reports.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.util.Environment;

class SdCardMacro implements MacroItem {
    private final Environment environment;

    @Inject
    SdCardMacro(Environment environment) {
        this.environment = environment;
    }

    @Override
    public String replace(String source) {
        String replacer = environment.getExternalStorageDirectory();
        // The path is fetched once per call and replaces the uppercase tag, then the lowercase
        // one; mixed case is not matched.
        return source.replace("%SDCARD%", replacer).replace("%sdcard%", replacer);
    }
}
