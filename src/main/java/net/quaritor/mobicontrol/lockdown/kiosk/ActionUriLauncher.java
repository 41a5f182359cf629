/*
 * Handles action-scheme kiosk URIs by starting an activity whose intent action is the URI's
 * target; it always reports the URI as handled.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * "action://intent.action.NAME": starts an activity for the action.
 */
public class ActionUriLauncher extends UriLauncher {

    protected ActionUriLauncher(final Context context) {
        super(context);
    }

    @Override
    boolean launch(final Uri commandUrl) {
        launchIntent(new Intent(getTarget(commandUrl)));
        return true;
    }
}
