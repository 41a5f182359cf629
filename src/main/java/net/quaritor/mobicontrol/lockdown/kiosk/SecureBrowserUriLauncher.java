package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;

/**
 * "browsers://host/path": opens the page over https in the device's browser.
 */
public class SecureBrowserUriLauncher extends BrowserUriLauncher {

    protected SecureBrowserUriLauncher(final Context context) {
        super(context);
    }

    @Override
    protected String getWebScheme() {
        return "https";
    }
}
