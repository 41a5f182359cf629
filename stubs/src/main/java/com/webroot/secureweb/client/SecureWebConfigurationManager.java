// Stand-in for the Webroot SecureWeb browser SDK (a vendor part): keeps the configuration it is given.
package com.webroot.secureweb.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class SecureWebConfigurationManager {

    private static boolean enabled;
    private static List<String> allowedUrls = new ArrayList<String>();
    private static List<String> blockedCategories = new ArrayList<String>();
    private static String blockPageUrl;

    private SecureWebConfigurationManager() {
    }

    /**
     * Ignores the context and only keeps copies in static fields; unlike the SDK, no web filtering
     * is applied.
     */
    public static synchronized void setConfiguration(final Context context, final boolean enabled, final List<String> allowedUrls,
                                                     final List<String> blockedCategories, final String blockPageUrl) {
        SecureWebConfigurationManager.enabled = enabled;
        SecureWebConfigurationManager.allowedUrls = new ArrayList<String>(allowedUrls);
        SecureWebConfigurationManager.blockedCategories = new ArrayList<String>(blockedCategories);
        SecureWebConfigurationManager.blockPageUrl = blockPageUrl;
    }
}
