/*
 * Parses the whole kiosk URI with Intent.parseUri in intent-scheme form and starts the resulting
 * intent.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

import net.quaritor.mobicontrol.lockdown.exceptions.KioskException;

/**
 * "intent:...": starts the intent the URI describes.
 */
public class IntentUriLauncher extends UriLauncher {

    protected IntentUriLauncher(final Context context) {
        super(context);
    }

    @Override
    boolean launch(final Uri commandUrl) throws KioskException {
        try {
            launchIntent(Intent.parseUri(commandUrl.toString(), Intent.URI_INTENT_SCHEME));
        } catch (URISyntaxException e) {
            // A malformed URI becomes a KioskException carrying the URI and the parse error as
            // cause.
            throw new KioskException("Bad intent URI: " + commandUrl, e);
        }
        return true;
    }
}
