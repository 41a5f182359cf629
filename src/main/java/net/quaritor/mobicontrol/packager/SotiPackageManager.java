package net.quaritor.mobicontrol.packager;

import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Package operations driven by a PCG file name or by parsed package info. Each returns an int
 * result and may throw MobiControlException. In processPackage, idx selects which package entry of
 * the info is handled.
 */
public interface SotiPackageManager {

    /**
     * Installs a package.
     *
     * @param pcgFileFullName PCG file name.
     * @param overwriteFiles  Reinstall files if they already exist.
     * @throws MobiControlException
     */
    int install(String pcgFileFullName, boolean overwriteFiles) throws MobiControlException;

    /**
     * Processes the package entry at the given index.
     *
     * @param package_info - parsed package info
     * @param idx          - 0 for 1st package, 1 for 2nd package etc.
     * @throws MobiControlException
     */
    int processPackage(KeyValueString package_info, int idx) throws MobiControlException;

    /**
     * Reinstalls packages.
     */
    void forceReinstallPackages();

    /**
     * Uninstalls a package.
     *
     * @param appName - package name
     * @throws MobiControlException
     */
    public int uninstallPackage(String appName) throws MobiControlException;
}
