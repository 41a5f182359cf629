/*
 * Builds client TLS contexts that can trust two sources: the root certificate in the injected
 * LocalKeyStore and, on request, the platform's default trust store. getContext gets one X509
 * trust manager per source through getTrustManager and wraps them in AnyOfTrustManager, which
 * accepts a server chain as soon as one of them does. It also loads key managers from the same
 * local keystore, so a client key kept there can be offered during the handshake. With neither
 * source, the wrapper holds an empty list and every server chain is refused.
 */
package net.quaritor.ssl;

import com.google.inject.Inject;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Creates TLS contexts which trust the server root certificate kept in the {@link LocalKeyStore},
 * and, when asked, the system certificates as well.
 */
public class SslContextFactory {
    /**
     * Asking for the generic "TLS" name leaves the choice of protocol version to the provider.
     */
    private static final String PROTOCOL = "TLS";

    private final LocalKeyStore localKeyStore;
    private final Logger logger;

    @Inject
    public SslContextFactory(final LocalKeyStore localKeyStore, final Logger logger) {
        this.localKeyStore = localKeyStore;
        this.logger = logger;
    }

    /**
     * @param hostName host the context is for (logged)
     * @param trustSystemCertificates also trust the system certificate authorities
     */
    public SSLContext getContext(final String hostName, final boolean trustSystemCertificates)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        logger.debug("[SslContextFactory][getContext] host=%s, root CA present=%s, system CAs=%s",
                hostName, localKeyStore.hasRootCA(), trustSystemCertificates);
        final List<X509TrustManager> trustManagers = new ArrayList<>();
        // The one keystore serves both as the trust source and as the source of client keys.
        final KeyStore keyStore = localKeyStore.getKeyStore();
        // The local trust manager goes first. AnyOfTrustManager tries them in list order, so the
        // enrolled root is checked before the system authorities.
        if (localKeyStore.hasRootCA()) {
            trustManagers.add(getTrustManager(keyStore));
        }
        if (trustSystemCertificates) {
            // A null keystore makes TrustManagerFactory fall back to the platform's default trust
            // store.
            trustManagers.add(getTrustManager(null));
        }
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A null password is passed, so a key in the store that needs a password can make this
        // throw UnrecoverableKeyException, which getContext passes on.
        keyManagerFactory.init(keyStore, null);

        final SSLContext context = SSLContext.getInstance(PROTOCOL);
        // A null SecureRandom lets SSLContext use its default source of randomness.
        context.init(keyManagerFactory.getKeyManagers(), new TrustManager[] {new AnyOfTrustManager(trustManagers)}, null);
        return context;
    }

    /**
     * Returns the first X509TrustManager the factory produces. If it produces none, a
     * KeyStoreException is thrown, which getContext declares.
     */
    private static X509TrustManager getTrustManager(final KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new KeyStoreException("no X509 trust manager");
    }

    /**
     * Trusts a server chain when one of the trust managers trusts it.
     */
    private static class AnyOfTrustManager implements X509TrustManager {
        private final List<X509TrustManager> trustManagers;

        AnyOfTrustManager(final List<X509TrustManager> trustManagers) {
            this.trustManagers = trustManagers;
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            // Every client chain is rejected, so a context from this factory cannot verify peers
            // that present client certificates.
            throw new CertificateException("client certificates are not accepted");
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            // This seed is what gets thrown when the list is empty.
            CertificateException last = new CertificateException("no trusted root certificate");
            for (X509TrustManager trustManager : trustManagers) {
                try {
                    trustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    // Only the latest failure is kept. With both sources present, the caller sees
                    // the system trust store's reason.
                    last = e;
                }
            }
            throw last;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Issuers from all managers are joined in list order. A certificate trusted by both
            // managers appears twice.
            final List<X509Certificate> issuers = new ArrayList<>();
            for (X509TrustManager trustManager : trustManagers) {
                for (X509Certificate issuer : trustManager.getAcceptedIssuers()) {
                    issuers.add(issuer);
                }
            }
            return issuers.toArray(new X509Certificate[issuers.size()]);
        }
    }
}
