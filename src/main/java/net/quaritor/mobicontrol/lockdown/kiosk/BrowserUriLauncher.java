/*
 * Turns a browser-scheme kiosk URI into an ACTION_VIEW intent for a web address built from
 * getWebScheme plus the URI's target.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * "browser://host/path": opens the page over http in the device's browser.
 */
public class BrowserUriLauncher extends UriLauncher {

    protected BrowserUriLauncher(final Context context) {
        super(context);
    }

    protected String getWebScheme() {
        // Overriding this changes the scheme put in front of the target.
        return "http";
    }

    @Override
    boolean launch(final Uri commandUrl) {
        launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getWebScheme() + "://" + getTarget(commandUrl))));
        return true;
    }
}
