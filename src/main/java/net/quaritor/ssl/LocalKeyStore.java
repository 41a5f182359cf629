/*
 * Keeps a BKS key store file in the app data folder that holds one trusted root CA certificate
 * under the alias RootCA. A post-startup message opens the file and falls back to a fresh empty
 * store when the file can't be read. An agent wipe message deletes the file. storeRootCert adds
 * the certificate and writes the store back. The store password is the hex form of a hash of the
 * full site name and device class settings, so every open and save depends on those settings. A
 * rootRequired flag, combined with whether the certificate is present, tells other code that a
 * root certificate is still awaited.
 */
package net.quaritor.ssl;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import net.quaritor.comm.Constants;
import net.quaritor.comm.misc.AlgSHA1;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.AndroidEnvironment;
import net.quaritor.mobicontrol.util.IOUtils;
import net.quaritor.mobicontrol.util.StringUtils;

import org.jetbrains.annotations.Nullable;

@SubscribeTo(destinations = {
    "net.quaritor.mobicontrol.lifecycle.post_startup",
    "net.quaritor.mobicontrol.agentWipe"
})
public class LocalKeyStore implements MessageListener {

    public static final String MOBICONTROL_KEYSTORE = "mobicontrol.bks";

    private final Logger logger;

    private final File file;

    private final SettingsStorage settingsStorage;

    // Null until a post-startup message or storeRootCert opens it, and null again after
    // resetKeyStore.
    private KeyStore keyStore;

    public static final String MOBICONTROL_ROOT_CA = "RootCA";

    // Set by callers when a root certificate is expected. Startup and wipe both reset it to false.
    private boolean rootRequired;

    @Inject
    public LocalKeyStore(final SettingsStorage settingsStorage, final AndroidEnvironment androidEnvironment,
                         final Logger logger) {
        this.settingsStorage = settingsStorage;
        this.logger = logger;
        final String path = androidEnvironment.getAppDataFolder();
        file = new File(path, MOBICONTROL_KEYSTORE);
    }

    // Loads the store from the file with the derived password, or creates an empty in-memory store
    // when isPasswordValid is false. On any exception it logs, deletes the file and returns null.
    // A second call then finds no file and builds an empty store; receive and storeRootCert both
    // rely on that retry.
    @Nullable
    private KeyStore open(File file) {
        KeyStore ks = null;
        InputStream in = null;
        boolean succeeded = false;

        try {
            ks = KeyStore.getInstance("BKS");
            if (!isPasswordValid()) {
                ks.load(null, null);
                succeeded = true;
            } else {
                in = new FileInputStream(file);
                ks.load(in, getPassword());
                succeeded = true;
            }
        } catch (KeyStoreException ex) {
            logException(ex);
        } catch (CertificateException ex) {
            logException(ex);
        } catch (NoSuchAlgorithmException ex) {
            logException(ex);
        } catch (FileNotFoundException ex) {
            logException(ex);
        } catch (IOException ex) {
            logException(ex);
        } finally {
            // Runs on every path, including the empty-store path where in stays null.
            IOUtils.closeQuietly(in);
        }

        if (!succeeded) {
            file.delete();
        }

        return succeeded ? ks : null;
    }

    // True only when the key store file exists and both settings used by getPassword are present.
    // Otherwise open skips the file and starts empty.
    private boolean isPasswordValid() {
        boolean isPasswordValid = file.exists();
        isPasswordValid &= settingsStorage.getValue(Constants.FULL_SITE_NAME).getString(null) != null;
        isPasswordValid &= settingsStorage.getValue(Constants.FULL_DEVICE_CLASS).getString(null) != null;
        return isPasswordValid;
    }

    private void logException(Throwable ex) {
        logger.error("Exception", ex);
    }

    /**
     * Create X509 certificate
     *
     * @param cert byte[]
     * @return Certificate
     */
    public X509Certificate createCertificate(byte[] cert) {
        try {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final InputStream stream = new ByteArrayInputStream(cert);
            return (X509Certificate) factory.generateCertificate(stream);
        } catch (final CertificateException e) {
            logger.error("[LocalKeyStore]Exception:", e);
            // Bad bytes surface, after logging, as an unchecked SecurityException that wraps the
            // CertificateException.
            throw new SecurityException(e);
        }
    }

    public KeyStore getKeyStore() {
        return this.keyStore;
    }

    // Writes the whole in-memory store over the file with the derived password. Failures are only
    // logged, so callers never learn whether the save worked. keyStore must be non-null here.
    private void close() {
        OutputStream out = null;
        try {
            final FileOutputStream stream = new FileOutputStream(file);
            out = stream;

            keyStore.store(stream, getPassword());
        } catch (final CertificateException e) {
            logger.error("Exception", e);
        } catch (final NoSuchAlgorithmException e) {
            logger.error("Exception", e);
        } catch (final KeyStoreException e) {
            logger.error("Exception", e);
        } catch (final FileNotFoundException e) {
            logger.error("Exception", e);
        } catch (final IOException e) {
            logger.error("Exception", e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    // Hashes the site name and device class bytes together and hex-encodes the result. Missing
    // settings contribute empty strings here, whereas isPasswordValid treats them as absent.
    private char[] getPassword() throws NoSuchAlgorithmException {
        final AlgSHA1 sha1 = new AlgSHA1();
        final byte[] hash = sha1.getHash(
            settingsStorage.getValue(Constants.FULL_SITE_NAME).getString("").getBytes(),
            settingsStorage.getValue(Constants.FULL_DEVICE_CLASS).getString("").getBytes());
        return StringUtils.byteArrayToHex(hash).toCharArray();
    }

    // Opens the store lazily if it isn't open, stores the certificate under RootCA, replacing any
    // earlier entry with that alias, then saves. If createCertificate throws, nothing is written.
    public void storeRootCert(final byte[] cert) throws KeyStoreException {
        if (keyStore == null) {
            this.keyStore = this.open(file);
            if (keyStore == null) {
                // The unreadable file was deleted by open, so this yields an empty store.
                this.keyStore = this.open(file);
            }
        }
        keyStore.setCertificateEntry(MOBICONTROL_ROOT_CA, createCertificate(cert));
        this.close();
    }

    // False when the store isn't open, when it has no RootCA entry, or when the lookup throws.
    public boolean hasRootCA() {
        boolean succeed = false;
        try {
            if (keyStore != null) {
                final Certificate cert = keyStore.getCertificate(MOBICONTROL_ROOT_CA);
                if (cert != null) {
                    succeed = true;
                }
            }
        } catch (KeyStoreException e) {
            logger.error("[LocalKeyStore][hasRootCA]Exception:", e);
        }

        return succeed;
    }

    //Agent wipe
    public void resetKeyStore() {
        // Dropping the in-memory store as well as the file makes the next storeRootCert start from
        // an empty store.
        setRootRequired(false);
        file.delete();
        keyStore = null;
    }

    @Override
    public void receive(Message msg) throws MessageListenerException {
        // Startup clears the flag and opens the store, retrying once if the first open fails.
        if (msg.isSameDestination("net.quaritor.mobicontrol.lifecycle.post_startup")) {
            setRootRequired(false);
            keyStore = open(file);
            if (keyStore == null) {
                // we have a corrupted file - delete it
                if (file.exists() && !file.delete()) {
                    logger.error("unable to delete file [%s]", file.getPath());
                }

                keyStore = open(file);
            }
        } else if (msg.isSameDestination("net.quaritor.mobicontrol.agentWipe")) {
            resetKeyStore();
        }
    }

    /**
     * Sets flag telling that the RootCA certificate is expected.
     * @param rootRequired if we want to receive RootCA certificate
     */
    public void setRootRequired(boolean rootRequired) {
        this.rootRequired = rootRequired;
    }

    // True only while a root certificate is expected and the store doesn't yet hold one, so
    // storing the certificate ends the wait without changing the flag.
    public boolean isRootRequired(){
        return rootRequired && !hasRootCA();
    }
}
