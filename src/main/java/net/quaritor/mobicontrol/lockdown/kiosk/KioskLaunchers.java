package net.quaritor.mobicontrol.lockdown.kiosk;

import android.net.Uri;
import android.content.ActivityNotFoundException;

import com.google.inject.Inject;

import java.util.Map;

import net.quaritor.mobicontrol.lockdown.exceptions.KioskException;

/**
 * Hands a URI the kiosk navigates to to the launcher of its scheme.
 */
public class KioskLaunchers {
    private final Map<String, UriLauncher> launchers;

    @Inject
    public KioskLaunchers(final Map<String, UriLauncher> launchers) {
        this.launchers = launchers;
    }

    /**
     * @return true when a launcher handled the URI; false when the kiosk should load it itself.
     */
    public boolean onNavigation(final String url) throws KioskException {
        if (url == null) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        final UriLauncher launcher = scheme == null ? null : launchers.get(scheme.toLowerCase());
        if (launcher == null) {
            return false;
        }
        try {
            return launcher.launch(uri);
        } catch (ActivityNotFoundException e) {
            throw new KioskException("Nothing can open " + url, e);
        }
    }
}
