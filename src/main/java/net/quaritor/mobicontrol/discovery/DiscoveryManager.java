/*
 * Tells whether the generic agent package is installed on the device alongside the running app.
 */
package net.quaritor.mobicontrol.discovery;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.appcontrol.ApplicationManager;

import org.jetbrains.annotations.Nullable;

public class DiscoveryManager {
    /**
     * Package name of the generic agent; it is used both for the install check and for comparing
     * against this app's own package.
     */
    private static final String GENERIC_PACKAGE_NAME = "net.quaritor.mobicontrol";

    private final Context context;
    private final ApplicationManager applicationManager;

    @Inject
    public DiscoveryManager(final Context context,
                            final ApplicationManager applicationManager) {
        this.context = context;
        this.applicationManager = applicationManager;
    }

    @Nullable
    public String getOtherGenericPackageName() {
        // Returns null when the generic agent is absent or when this app is the generic agent
        // itself.
        return isGenericAgentInstalled() ? GENERIC_PACKAGE_NAME : null;
    }

    private boolean isGenericAgentInstalled() {
        // The second condition excludes the running app, so a generic agent never reports itself
        // as "other".
        return applicationManager.isApplicationInstalled(GENERIC_PACKAGE_NAME) &&
                !context.getPackageName().equals(GENERIC_PACKAGE_NAME);
    }
}
