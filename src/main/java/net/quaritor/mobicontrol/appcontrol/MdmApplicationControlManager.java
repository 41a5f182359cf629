package net.quaritor.mobicontrol.appcontrol;

/**
 * Application control that only an MDM offers.
 */
public interface MdmApplicationControlManager {

    /**
     * Stops a running application.
     *
     * @param packageName application package name.
     * @return true if stopped.
     */
    boolean stopApplication(String packageName);
}
