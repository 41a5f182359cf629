/*
 * Keeps certificates in a PKCS12 keystore file in the app's files directory and judges usability
 * by the lock screen. Install and remove each load the whole file, change one entry and write the
 * file back. These methods and isCertificateInstalled are synchronized, so the read-modify-write
 * cycles on the shared file do not interleave. Unlock requests queue at most one pending action
 * for the user, and a password attempt only rechecks the lock screen.
 */
package net.quaritor.mobicontrol.cert;

import android.app.KeyguardManager;
import android.content.Context;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * Credential storage of devices without an MDM: a keystore file of the agent, usable once the device
 * has a secure lock screen. Unlocking asks the user to set a device password.
 */
public class GenericCredentialStorageManager implements CredentialStorageManager {

    /**
     * Resolved against context.getFilesDir(), so the file is private to the app.
     */
    private static final String KEYSTORE_FILE = "credentials.p12";
    private static final char[] KEYSTORE_PASSWORD = new char[0];

    private final Context context;
    private final PendingActionManager pendingActionManager;
    private final Logger logger;

    @Inject
    public GenericCredentialStorageManager(final Context context, final PendingActionManager pendingActionManager,
                                           final Logger logger) {
        this.context = context;
        this.pendingActionManager = pendingActionManager;
        this.logger = logger;
    }

    @Override
    public CredentialStorageStatus getCredentialStorageStatus() {
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // isDeviceSecure is true when a PIN, pattern or password (or a locked SIM) protects the
        // device; otherwise the status asks for a device password.
        return keyguardManager.isDeviceSecure() ? CredentialStorageStatus.USABLE : CredentialStorageStatus.REQUIRE_DEVICE_PASSWORD;
    }

    @Override
    public synchronized boolean isCertificateInstalled(final String alias) {
        try {
            // A missing file loads as an empty store, so the answer is false rather than an error;
            // a load failure is logged and also gives false.
            return loadKeyStore().containsAlias(alias);
        } catch (Exception e) {
            logger.error("[GenericCredentialStorageManager][isCertificateInstalled] failed", e);
            return false;
        }
    }

    @Override
    public synchronized boolean installCertificate(final String alias, final byte[] data, final String certificateType, final String password) {
        // A null result ends the install with false before the keystore file is read or written.
        final X509Certificate certificate = CertificateHelper.readCertificate(data, password);
        if (certificate == null) {
            return false;
        }
        try {
            final KeyStore keyStore = loadKeyStore();
            // The certificate is stored as a trusted certificate entry, so an existing certificate
            // entry under the same alias is replaced. An alias holding a key entry makes this call
            // throw, which is logged and returns false.
            keyStore.setCertificateEntry(alias, certificate);
            storeKeyStore(keyStore);
            return true;
        } catch (Exception e) {
            logger.error("[GenericCredentialStorageManager][installCertificate] failed", e);
            return false;
        }
    }

    @Override
    public synchronized boolean removeCertificate(final String alias, final boolean caCertificate) {
        try {
            final KeyStore keyStore = loadKeyStore();
            // An unknown alias returns false without rewriting the file.
            if (!keyStore.containsAlias(alias)) {
                return false;
            }
            keyStore.deleteEntry(alias);
            storeKeyStore(keyStore);
            return true;
        } catch (Exception e) {
            logger.error("[GenericCredentialStorageManager][removeCertificate] failed", e);
            return false;
        }
    }

    @Override
    public boolean requestUnlock() {
        // Checking first keeps repeated requests from queueing duplicate prompts; the method
        // reports true either way.
        if (pendingActionManager.getPendingActionsByType(PendingActionType.CREDENTIAL_STORAGE_UNLOCK).isEmpty()) {
            pendingActionManager.add(new CredentialStoragePasswordPendingAction(context, false));
        }
        return true;
    }

    @Override
    public void cancelPendingUnlock() {
        pendingActionManager.deleteByType(PendingActionType.CREDENTIAL_STORAGE_UNLOCK);
    }

    @Override
    public boolean unlockWithPassword(final String password) {
        // Success depends only on the lock screen state, the same test getCredentialStorageStatus
        // uses.
        return getCredentialStorageStatus() == CredentialStorageStatus.USABLE;
    }

    private File getKeyStoreFile() {
        return new File(context.getFilesDir(), KEYSTORE_FILE);
    }

    private KeyStore loadKeyStore() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance(CertificateHelper.TYPE_PKCS12);
        final File file = getKeyStoreFile();
        if (file.exists()) {
            final FileInputStream in = new FileInputStream(file);
            try {
                keyStore.load(in, KEYSTORE_PASSWORD);
            } finally {
                in.close();
            }
        } else {
            // A KeyStore must be loaded before use; loading null creates an empty store for the
            // first install.
            keyStore.load(null, KEYSTORE_PASSWORD);
        }
        return keyStore;
    }

    private void storeKeyStore(final KeyStore keyStore) throws Exception {
        // The output stream truncates the file, so every write replaces the whole keystore with
        // the in-memory copy.
        final FileOutputStream out = new FileOutputStream(getKeyStoreFile());
        try {
            keyStore.store(out, KEYSTORE_PASSWORD);
        } finally {
            out.close();
        }
    }
}
