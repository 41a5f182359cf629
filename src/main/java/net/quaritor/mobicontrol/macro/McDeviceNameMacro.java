/*
 * Looks up the stored full device name, falling back to an empty string, and substitutes it for
 * the tag through a regex replacement.
 */
package net.quaritor.mobicontrol.macro;

import java.util.regex.Matcher;

import com.google.inject.Inject;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * Replaces %MCDEVICENAME% (any letter case) with the full device name.
 */
public class McDeviceNameMacro implements MacroItem {
    private static final String TAG = "%MCDEVICENAME%";
    private static final String CASE_INSENSITIVE = "(?i)";

    private final SettingsStorage settings;

    @Inject
    public McDeviceNameMacro(SettingsStorage settings) {
        this.settings = settings;
    }

    @Override
    public String replace(String source) {
        final String deviceName = settings.getValue(Constants.FULL_DEVICE_NAME).getString("");

        // The (?i) prefix lets spellings such as %McDeviceName% match, and the tag holds no regex
        // metacharacters to quote.
        final String macro = CASE_INSENSITIVE + TAG;
        // quoteReplacement keeps any $ or backslash in the name literal, because replaceAll would
        // otherwise read them as group references.
        return source.replaceAll(macro, Matcher.quoteReplacement(deviceName));
    }
}
