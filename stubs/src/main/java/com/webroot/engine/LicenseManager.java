// Stand-in for the Webroot antivirus engine licence SDK (a vendor part): a licence stand-in, it always refuses.
package com.webroot.engine;

import android.content.Context;

public final class LicenseManager {

    private LicenseManager() {
    }

    public static void activate(final Context context, final String license) throws LicenseException {
        throw new LicenseException("licence refused");
    }

    public static class LicenseException extends Exception {
        public LicenseException(final String message) {
            super(message);
        }
    }
}
