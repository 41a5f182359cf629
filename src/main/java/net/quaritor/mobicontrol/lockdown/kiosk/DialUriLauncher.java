/*
 * Opens the dialer filled in with the URI's target as a tel: number, without placing the call, and
 * reports the URI as handled.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * "dial://number": opens the dialer with the number.
 */
public class DialUriLauncher extends UriLauncher {

    protected DialUriLauncher(final Context context) {
        super(context);
    }

    @Override
    boolean launch(final Uri commandUrl) {
        launchIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getTarget(commandUrl))));
        return true;
    }
}
