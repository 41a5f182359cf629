package net.quaritor.mobicontrol.appcontrol;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class is used for resolving various kinds of macros
 * that can appear in package name.
 *
 */
public class ApplicationMacroResolver {
    /**
     * Keys match only exactly, percent signs and case included, so "%Browser%" is not a macro and
     * passes through as a literal name. The map and every list in it are unmodifiable, so callers
     * get read-only lists back.
     */
    private static final Map<String, List<String>> APP_MACROS = Collections.unmodifiableMap(
            new HashMap<String, List<String>>() {{
                put("%browser%", Collections.unmodifiableList(
                        Arrays.asList("com.android.browser",
                                      "com.google.android.browser",
                                      "com.sec.webbrowserminiapp",
                                      "com.android.chrome",
                                      "com.sec.android.app.sbrowser")));

                put("%play%", Collections.unmodifiableList(
                        Arrays.asList("com.android.vending",
                                      "com.google.android.finsky")));

                put("%youtube%", Collections.unmodifiableList(
                        Arrays.asList("com.google.android.youtube")));

                put("%settings%", Collections.unmodifiableList(
                        Arrays.asList("com.android.settings")));
            }});

    /**
     * Never instantiated; all use goes through the static resolver.
     */
    private ApplicationMacroResolver() {
    }

    /**
     * Resolves passed in package name to apps to be managed - it can either be just an app's
     * package name or a macro that will be resolved into several apps' package names; if that
     * is not a macro, it will be the only package name in the returned collection.
     *
     * @param packageName - app's package name or a macro.
     * @return package names of apps to be managed.
     */
    public static List<String> resolvePackageName(String packageName) {
        // Any other input, null included, comes back unchanged as a fixed-size one-element list,
        // so callers can treat every input as a collection.
        return APP_MACROS.containsKey(packageName) ? APP_MACROS.get(packageName) : Arrays.asList(packageName);
    }
}
