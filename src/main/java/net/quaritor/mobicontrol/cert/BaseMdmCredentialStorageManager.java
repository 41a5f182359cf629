/*
 * Implements the credential storage operations shared by vendor MDM devices. Certificate checks,
 * installs and removals are passed straight to the injected SecurityPolicy, and its boolean
 * results are returned unchanged. Cancelling a pending unlock deletes the pending actions of the
 * credential storage unlock type. Subclasses reach the logger through getLogger.
 */
package net.quaritor.mobicontrol.cert;

import android.app.enterprise.SecurityPolicy;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * Credential storage of Samsung MDM devices: certificates go to the device keystore through the
 * {@link SecurityPolicy}.
 */
public abstract class BaseMdmCredentialStorageManager implements CredentialStorageManager {

    private final Logger logger;
    private final SecurityPolicy securityPolicy;
    private final PendingActionManager pendingActionManager;

    protected BaseMdmCredentialStorageManager(final Logger logger, final SecurityPolicy securityPolicy,
                                              final PendingActionManager pendingActionManager) {
        this.logger = logger;
        this.securityPolicy = securityPolicy;
        this.pendingActionManager = pendingActionManager;
    }

    @Override
    public boolean isCertificateInstalled(final String alias) {
        return securityPolicy.isCertificateInstalled(alias);
    }

    @Override
    public boolean installCertificate(final String alias, final byte[] data, final String certificateType, final String password) {
        // getClass names the concrete subclass in the log tag.
        logger.debug("[%s][installCertificate] alias=%s, type=%s", getClass().getSimpleName(), alias, certificateType);
        // SecurityPolicy takes its arguments in a different order: type first, then data, alias
        // and password.
        return securityPolicy.installCertificateToKeystore(certificateType, data, alias, password);
    }

    @Override
    public boolean removeCertificate(final String alias, final boolean caCertificate) {
        return securityPolicy.removeCertificateFromKeystore(alias, caCertificate);
    }

    @Override
    public void cancelPendingUnlock() {
        pendingActionManager.deleteByType(PendingActionType.CREDENTIAL_STORAGE_UNLOCK);
    }

    protected Logger getLogger() {
        return logger;
    }
}
