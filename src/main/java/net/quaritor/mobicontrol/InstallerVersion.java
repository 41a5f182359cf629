/*
 * Fixed installer version numbers, read by InstallerInjectorProvider to build the bound Version;
 * cannot be instantiated.
 */
package net.quaritor.mobicontrol;

public final class InstallerVersion {
    
    public static final int INSTALLER_MAJOR_VERSION = 8;
    
    public static final int INSTALLER_MINOR_VERSION = 80;
    
    public static final int INSTALLER_BUILD_NUMBER = 1;
    
    private InstallerVersion() {
    }
}
