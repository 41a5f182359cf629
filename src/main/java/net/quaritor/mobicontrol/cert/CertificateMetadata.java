/*
 * Holds the identity of one installed certificate: alias, serial number, subject and issuer names,
 * validity dates and origin. All fields are final, set once in the constructor and only read
 * through getters.
 */
package net.quaritor.mobicontrol.cert;

import java.math.BigInteger;
import java.util.Date;

/**
 * Identity of an installed certificate.
 */
public class CertificateMetadata {

    private final String alias;
    private final BigInteger serialNumber;
    private final String subjectDN;
    private final String issuerDN;
    /**
     * The Date objects are stored and returned as passed in, so callers share the same instances.
     */
    private final Date notBefore;
    private final Date notAfter;
    private final Origin origin;

    public CertificateMetadata(String alias, BigInteger serialNumber, String subjectDN, String issuerDN,
                               Date notBefore, Date notAfter, Origin origin) {
        this.alias = alias;
        this.serialNumber = serialNumber;
        this.subjectDN = subjectDN;
        this.issuerDN = issuerDN;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.origin = origin;
    }

    public String getAlias() {
        return alias;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public Origin getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        // Only alias, serial and issuer appear in this text; subject, dates and origin are left
        // out.
        return "CertificateMetadata{alias=" + alias + ", serial=" + serialNumber + ", issuer=" + issuerDN + "}";
    }
}
