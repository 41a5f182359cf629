package net.quaritor.mobicontrol.cert;

/**
 * State of the device credential storage.
 */
public enum CredentialStorageStatus {
    USABLE,
    REQUIRE_DEVICE_PASSWORD,
    UNKNOWN
}
