// Stand-in for the Webroot SecureWeb licence SDK (a vendor part): a licence stand-in, it always refuses.
package com.webroot.secureweb.client;

import android.content.Context;

public final class SecureWebLicenseManager {

    private SecureWebLicenseManager() {
    }

    /**
     * Ignores both arguments and always throws the check failure, whereas the SDK accepts a valid
     * licence.
     */
    public static void initLicense(final Context context, final String license)
            throws WRLicenseManagerUnexpectedError, WRLicenseManagerLicenseCheckFailure {
        throw new WRLicenseManagerLicenseCheckFailure("licence refused");
    }

    public static class WRLicenseManagerUnexpectedError extends Exception {
        public WRLicenseManagerUnexpectedError(final String message) {
            super(message);
        }
    }

    public static class WRLicenseManagerLicenseCheckFailure extends Exception {
        public WRLicenseManagerLicenseCheckFailure(final String message) {
            super(message);
        }
    }
}
