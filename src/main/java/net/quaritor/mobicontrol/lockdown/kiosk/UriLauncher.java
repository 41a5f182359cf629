package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.quaritor.mobicontrol.lockdown.exceptions.KioskException;

/**
 * Launches what a kiosk menu URI of one scheme names.
 */
public abstract class UriLauncher {
    private final Context context;

    protected UriLauncher(final Context context) {
        this.context = context;
    }

    /**
     * @return true when the URI was handled here, false to show it in the kiosk's web view.
     */
    abstract boolean launch(Uri commandUrl) throws KioskException;

    protected Context getContext() {
        return context;
    }

    protected void launchIntent(final Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The URI without its scheme and without a leading "//".
     */
    protected static String getTarget(final Uri commandUrl) {
        String part = commandUrl.getSchemeSpecificPart();
        if (part != null && part.startsWith("//")) {
            part = part.substring(2);
        }
        return part;
    }
}
