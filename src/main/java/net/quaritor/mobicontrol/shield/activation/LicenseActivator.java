package net.quaritor.mobicontrol.shield.activation;

/**
 * Activates the licence of a licensed shield component.
 */
public interface LicenseActivator {

    /**
     * True when the component's policy is on, so its licence may be activated.
     */
    boolean canBeActivated();

    /**
     * Activates the licence unless it is already active.
     *
     * @throws LicenseActivationException when the licence is refused.
     */
    void activateLicenseIfNeeded();
}
