package net.quaritor.mobicontrol.cert;

/**
 * Content and password of the installed certificates.
 */
public interface CertificateDataStorage {

    void storeData(CertificateMetadata certificateData, byte[] content, String password);

    byte[] getData(CertificateMetadata certificateData);

    String getPassword(CertificateMetadata certificateData);
}
