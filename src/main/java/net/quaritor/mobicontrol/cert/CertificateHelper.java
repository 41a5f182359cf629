/*
 * Parses certificate bytes, first as X.509 and, if that fails, as a PKCS#12 keystore opened with
 * the given password. It then builds metadata from the resulting certificate. The alias in that
 * metadata is the issuer's common name, a hyphen, and the serial number in hexadecimal. Both
 * readers turn any exception into null, so parse errors reach callers as a null result or a type
 * guess rather than as a thrown failure.
 */
package net.quaritor.mobicontrol.cert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

/**
 * Reads certificates (X.509, or PKCS#12 with a password) and names them.
 */
public final class CertificateHelper {

    public static final String TYPE_CERT = "CERT";
    public static final String TYPE_PKCS12 = "PKCS12";

    private CertificateHelper() {
    }

    /**
     * Returns the metadata of the certificate in the data, or null when the data holds none.
     */
    public static CertificateMetadata fromRawData(byte[] data, String password) {
        final X509Certificate certificate = readCertificate(data, password);
        if (certificate == null) {
            return null;
        }
        // The RFC 2253 form lists the name as comma-separated attributes, which is the form
        // getCommonName splits on.
        final String issuer = certificate.getIssuerX500Principal().getName(X500Principal.RFC2253);
        // Metadata built here is always marked with the SERVER origin.
        return new CertificateMetadata(createAlias(getCommonName(issuer), certificate.getSerialNumber()),
                certificate.getSerialNumber(),
                certificate.getSubjectX500Principal().getName(X500Principal.RFC2253),
                issuer, certificate.getNotBefore(), certificate.getNotAfter(), Origin.SERVER);
    }

    public static String getCertificateType(byte[] data, String password) {
        // Only the X.509 parse decides the type: any data that fails it is reported as PKCS12,
        // whether or not it is a valid keystore.
        return readX509(data) != null ? TYPE_CERT : TYPE_PKCS12;
    }

    /**
     * The CN value of a distinguished name, or the whole name when it has no CN.
     */
    public static String getCommonName(String dn) {
        if (dn == null) {
            return null;
        }
        // Example: for "CN=Root CA,O=Org" the first part matches and "Root CA" is returned;
        // "O=Org" has no CN and is returned whole. The prefix check ignores case, so "cn=" also
        // matches.
        for (String part : dn.split(",")) {
            final String trimmed = part.trim();
            if (trimmed.regionMatches(true, 0, "CN=", 0, 3)) {
                return trimmed.substring(3);
            }
        }
        return dn;
    }

    public static String createAlias(String issuerCn, BigInteger serialNumber) {
        // Example: issuer CN "Root CA" with serial 255 gives "Root CA-ff".
        return issuerCn + "-" + serialNumber.toString(16);
    }

    public static boolean isEqualCN(String first, String second) {
        // A null first argument gives false, and so does a null second one, because
        // equalsIgnoreCase returns false for null.
        return first != null && first.equalsIgnoreCase(second);
    }

    static X509Certificate readCertificate(byte[] data, String password) {
        final X509Certificate certificate = readX509(data);
        return certificate != null ? certificate : readPkcs12(data, password);
    }

    private static X509Certificate readX509(byte[] data) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    private static X509Certificate readPkcs12(byte[] data, String password) {
        try {
            final KeyStore keyStore = KeyStore.getInstance(TYPE_PKCS12);
            // A null password opens the keystore with an empty password instead of failing.
            keyStore.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
            final Enumeration<String> aliases = keyStore.aliases();
            // The first alias holding an X.509 certificate wins; the alias order is whatever the
            // keystore enumeration returns.
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                if (keyStore.getCertificate(alias) instanceof X509Certificate) {
                    return (X509Certificate) keyStore.getCertificate(alias);
                }
            }
        } catch (Exception e) {
            return null;
        }
        // Reached when the keystore holds no X.509 certificate.
        return null;
    }
}
