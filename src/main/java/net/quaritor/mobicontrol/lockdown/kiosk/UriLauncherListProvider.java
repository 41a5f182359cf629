/*
 * Builds the table of URI launchers keyed by command name. Each launcher gets the injected
 * context, and the launch entry also gets the package manager. Every call to get returns a new map
 * holding new launcher instances, so separate callers never share launchers through it.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

public class UriLauncherListProvider implements Provider<Map<String, UriLauncher>> {

    private final Context context;
    private final PackageManager packageManager;

    @Inject
    public UriLauncherListProvider(final Context context, final PackageManager packageManager) {
        this.context = context;
        this.packageManager = packageManager;
    }

    @Override
    public Map<String, UriLauncher> get() {
        // The nine keys are distinct. A repeated key would replace the earlier launcher, since
        // HashMap keeps the last value put for a key.
        Map<String, UriLauncher> uriLauncherHashMap = new HashMap<>();
        uriLauncherHashMap.put(VideoUriLauncher.NAME, new VideoUriLauncher(context));
        uriLauncherHashMap.put("dial", new DialUriLauncher(context));
        uriLauncherHashMap.put("launch", new LaunchUriLauncher(context, packageManager));
        uriLauncherHashMap.put("file", new FileUriLauncher(context));
        uriLauncherHashMap.put("intent", new IntentUriLauncher(context));
        uriLauncherHashMap.put("action", new ActionUriLauncher(context));
        uriLauncherHashMap.put("browser", new BrowserUriLauncher(context));
        uriLauncherHashMap.put("browsers", new SecureBrowserUriLauncher(context));
        uriLauncherHashMap.put("intentaction", new IntentActionUriLauncher(context));
        return uriLauncherHashMap;
    }
}
