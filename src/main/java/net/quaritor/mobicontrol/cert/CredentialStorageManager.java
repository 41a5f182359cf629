/*
 * Contract for the device's credential storage: it reports whether the storage is usable, checks,
 * installs and removes certificates by alias, and drives unlocking through a request, a cancel and
 * a password attempt.
 */
package net.quaritor.mobicontrol.cert;

/**
 * The device storage certificates are installed into.
 */
public interface CredentialStorageManager {

    CredentialStorageStatus getCredentialStorageStatus();

    boolean isCertificateInstalled(String alias);

    boolean installCertificate(String alias, byte[] data, String certificateType, String password);

    boolean removeCertificate(String alias, boolean caCertificate);

    boolean requestUnlock();

    void cancelPendingUnlock();

    boolean unlockWithPassword(String password);
}
