// Stand-in for the Webroot antivirus engine SDK (a vendor part): without an activated licence it refuses to update definitions.
package com.webroot.engine;

import android.content.Context;

public final class DefinitionUpdater {

    private DefinitionUpdater() {
    }

    public static void updateDefinitions(final Context context) {
        throw new IllegalStateException("antivirus engine licence is not active");
    }
}
