/*
 * Inventory of installed certificate metadata. Entries are added and removed as whole objects, and
 * looked up by issuer CN plus serial number, either as full metadata or as the alias alone.
 */
package net.quaritor.mobicontrol.cert;

import java.math.BigInteger;
import java.util.List;

/**
 * Inventory of the installed certificates.
 */
public interface CertificateMetadataStorage {

    void addCertificate(CertificateMetadata certificateData);

    void removeCertificate(CertificateMetadata certificateData);

    CertificateMetadata findCertificate(String issuerCN, BigInteger serialNumber);

    String findAlias(String issuerCN, BigInteger serialNumber);

    void clear();

    List<CertificateMetadata> getCertificates();
}
