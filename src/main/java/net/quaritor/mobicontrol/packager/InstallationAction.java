package net.quaritor.mobicontrol.packager;

import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;

/**
 * An install or uninstall of one package, run by {@link PackageInstallerService}.
 */
public interface InstallationAction {
    void execute(PackageDescriptor descriptor, String pathToFile);
}
