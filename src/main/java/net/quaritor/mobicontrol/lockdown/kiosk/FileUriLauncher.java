/*
 * Views a file URI with an app chosen by the MIME type guessed from the file's extension.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

/**
 * "file://path": opens the file with the application for its type.
 */
public class FileUriLauncher extends UriLauncher {

    protected FileUriLauncher(final Context context) {
        super(context);
    }

    @Override
    boolean launch(final Uri commandUrl) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(commandUrl.toString());
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // An unknown or missing extension gives a null type, so the wildcard lets any viewer be
        // offered.
        intent.setDataAndType(commandUrl, type == null ? "*/*" : type);
        launchIntent(intent);
        return true;
    }
}
