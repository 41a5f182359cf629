/*
 * Replaces the temp tag with the app-data temporary folder path that Environment reports.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.util.Environment;

class TmpMacro implements MacroItem {
    private final Environment environment;

    @Inject
    TmpMacro(Environment environment) {
        this.environment = environment;
    }

    @Override
    public String replace(String source) {
        String replacer = environment.getAppDataTmpFolder();
        // Literal replacement covers %tmp% and %TMP% only, both with the path read once per call.
        return source.replace("%tmp%", replacer).replace("%TMP%", replacer);
    }
}
