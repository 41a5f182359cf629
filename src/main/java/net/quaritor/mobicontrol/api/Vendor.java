package net.quaritor.mobicontrol.api;

/**
 * Device vendors whose MDM APIs the agent knows.
 */
public enum Vendor {
    GENERIC,
    SAMSUNG,
    LG,
    LENOVO,
    MOTOROLA
}
