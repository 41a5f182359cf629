/*
 * Turns a command URI into a view intent whose data is the command's host part, typed as any
 * video, and hands it to the base launcher.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class VideoUriLauncher extends UriLauncher {

    public static final String NAME = "movie";
    public static final String MIME_VIDEO = "video/*";

    protected VideoUriLauncher(final Context context) {
        super(context);
    }

    @Override
    boolean launch(final Uri commandUrl) {
        Intent intent = createVideoIntent(commandUrl);

        launchIntent(intent);

        // Reports the command as handled once launchIntent returns.
        return true;
    }

    private static Intent createVideoIntent(final Uri commandUrl) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(commandUrl.getHost());
        intent.setDataAndType(uri, MIME_VIDEO);
        return intent;
    }
}
