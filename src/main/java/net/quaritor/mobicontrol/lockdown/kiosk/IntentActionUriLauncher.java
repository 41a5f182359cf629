/*
 * Splits the target at its first slash: the part before it becomes the intent action and the rest,
 * if any, becomes the data URI.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * "intentaction://intent.action.NAME/data": starts an activity for the action with the data URI
 * that follows the action.
 */
public class IntentActionUriLauncher extends UriLauncher {

    protected IntentActionUriLauncher(final Context context) {
        super(context);
    }

    @Override
    boolean launch(final Uri commandUrl) {
        final String target = getTarget(commandUrl);
        final int slash = target.indexOf('/');
        final Intent intent = new Intent(slash < 0 ? target : target.substring(0, slash));
        // No data is set when there is no slash or nothing follows it; e.g. target "a.B/tel:5"
        // gives action "a.B" and data "tel:5".
        if (slash >= 0 && slash + 1 < target.length()) {
            intent.setData(Uri.parse(target.substring(slash + 1)));
        }
        launchIntent(intent);
        return true;
    }
}
