package net.quaritor.mobicontrol.cert;

import java.math.BigInteger;
import java.util.List;

/**
 * Installs, deletes and lists the certificates the server sends.
 */
public interface CertificateManager {

    boolean addCertificate(String fileName, byte[] data, String certificateType, String password, String installType);

    boolean deleteCertificate(String issuerCn, BigInteger serialNumber);

    List<CertificateMetadata> listCertificates();
}
