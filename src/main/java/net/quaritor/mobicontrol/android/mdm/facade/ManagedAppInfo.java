package net.quaritor.mobicontrol.android.mdm.facade;

/**
 * The restrictions the application policy keeps for one package.
 */
public interface ManagedAppInfo {

    /**
     * @return 0 when uninstallation is enabled, otherwise non-zero.
     */
    int getAppUninstallationDisabled();
}
