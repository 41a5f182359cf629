/*
 * Shared logic for installing, deleting and listing certificates, with a pending queue for when
 * credential storage cannot be used. addCertificate parses the data and then queues it if storage
 * is unusable, syncs if the alias is already installed, or installs it and queues it again on
 * failure. installPendingCertificates drains the queue by passing each entry back through
 * addCertificate once storage is usable; otherwise it requests an unlock. A successful install
 * writes to the keystore, the metadata database and the data store, then asks for device info to
 * be sent. Subclasses provide performCertificateSync and may override removePendingActionManager,
 * which runs whenever the queue is found empty.
 */
package net.quaritor.mobicontrol.cert;

import android.content.Context;

import java.math.BigInteger;
import java.util.List;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;

import org.jetbrains.annotations.Nullable;

/**
 * Basic Abstract Implementation of certificate manager
 * Provide common methods for certificate install,delete and list
 */
public abstract class BaseCertificateManager implements CertificateManager {
    /**
     * Used only to print serial numbers in hex in log lines.
     */
    private static final int HEX_RADIX = 16;

    /**
     * Protected so subclasses can query and drive the keystore directly.
     */
    protected final CredentialStorageManager credentialStorageManager;
    private final CertificateMetadataStorage dbStorage;
    private final CertificateDataStorage dataStorage;
    private final PendingCertificateStore pendingCertificateStore;
    private final MessageBus messageBus;
    private final Context context;
    private final Logger logger;

    public BaseCertificateManager(CredentialStorageManager credentialStorageManager,
                                  CertificateMetadataStorage dbStorage,
                                  CertificateDataStorage dataStorage,
                                  PendingCertificateStore pendingCertificateStore,
                                  MessageBus messageBus,
                                  Context context,
                                  Logger logger) {
        this.credentialStorageManager = credentialStorageManager;
        this.dbStorage = dbStorage;
        this.dataStorage = dataStorage;
        this.pendingCertificateStore = pendingCertificateStore;
        this.messageBus = messageBus;
        this.context = context;
        this.logger = logger;
    }

    /**
     * Uses the runtime class name, so log lines name the concrete subclass.
     */
    protected String getTag() {
        return getClass().getSimpleName();
    }

    /**
     * Conditions are checked in order: unparsable data, unusable storage, alias already installed,
     * then the install itself. Only the last two can return true. fileName is used only in log and
     * event messages; when this is called from the pending queue, an alias is passed in its place.
     */
    @Override
    public boolean addCertificate(String fileName, byte[] data,
                                  final String certificateType, final String password, String installType) {
        boolean result;
        CertificateMetadata certificateMetadata = CertificateHelper.fromRawData(data, password);
        if (certificateMetadata == null) {
            logger.error("[cert][%s][addCertificate] Cannot convert data into cert object fileName[%s]", getTag(), fileName);
            // The failure event names the certificate as the localized "unknown" text followed by
            // the file name in braces.
            messageBus.sendMessageSilently(DsMessages.forEventLogMessage(context.getString(R.string.certificate_install_fail, context.getString(R.string.unknown) + " {" + fileName + "}"), McEvent.DEVICE_ERROR, LogLevel.ERROR));
            result = false;
        }else {
            CredentialStorageStatus storageStatus = credentialStorageManager.getCredentialStorageStatus();
            if (storageStatus != CredentialStorageStatus.USABLE) {
                logger.warn("[cert][%s][addCertificate] Certificate storage is unusable. State[%s]", getTag(), storageStatus);
                // The queued entry is keyed by issuer common name plus serial number, and the call
                // still returns false even though the certificate is now queued.
                addForPendingInstall(data, certificateType, password,
                        CertificateHelper.getCommonName(certificateMetadata.getIssuerDN()),
                        certificateMetadata.getSerialNumber());
                result = false;
            }else {
                String alias = certificateMetadata.getAlias();
                // An alias that is already present counts as success. Nothing is reinstalled; a
                // sync runs instead.
                if (credentialStorageManager.isCertificateInstalled(alias)) {
                    logger.warn("[cert][%s][addCertificate] Certificate already installed, performing CERT sync ..", getTag());
                    performCertificateSync();
                    result = true;
                }else {
                    // The type detected from the data overrides the caller's type for the install,
                    // and a mismatch is only logged.
                    String certType = CertificateHelper.getCertificateType(data, password);
                    if(!certType.equals(certificateType)){
                        logger.warn("[cert][%s][addCertificate] Corrected Certificate type to %s", getTag(), certType);
                    }
                    result = doCertificateInstallation(data, certType, password, certificateMetadata, alias);
                    if (!result) {
                        addForPendingInstall(data, certificateType, password, CertificateHelper.getCommonName(certificateMetadata.getIssuerDN()), certificateMetadata.getSerialNumber());
                    }
                    // This is checked after every install attempt. A failed install has just
                    // queued an entry, so the hook runs only when nothing is left pending.
                    if (pendingCertificateStore.getPendingCertificates().isEmpty()) {
                        removePendingActionManager();
                    }
                }
            }
        }
        return result;
    }


    /**
     * The keystore goes first; metadata and raw data are stored only if it accepts the
     * certificate. A refusal and an exception both send a device-error event and return false.
     */
    protected boolean doCertificateInstallation(final byte[] data, final String certificateType, final String password, final CertificateMetadata certificateMetadata, final String alias) {
        try {
            if (credentialStorageManager.installCertificate(alias, data, certificateType, password)) {
                dbStorage.addCertificate(certificateMetadata);
                dataStorage.storeData(certificateMetadata, data, password);
                notifySuccessfulInstallation();
                return true;
            }

            logger.error("[cert][%s][addCertificate] Failed to install certificate with alias '%s'", getTag(), alias);
            
            messageBus.sendMessageSilently(DsMessages.forEventLogMessage(context.getString(R.string.certificate_install_fail, alias), McEvent.DEVICE_ERROR, LogLevel.ERROR));
        } catch (Exception e) {
            logger.error("[cert][%s][addCertificate] Critical error while installing certificate, err=%s", getTag(), e);
            // The exception message is appended in square brackets to the localized failure text.
            final String errorMsg = context.getString(R.string.certificate_install_fail, alias) + "[" + e.getMessage() + "]";
            messageBus.sendMessageSilently(DsMessages.forEventLogMessage(errorMsg, McEvent.DEVICE_ERROR, LogLevel.ERROR));
        }
        return false;
    }

    protected void notifySuccessfulInstallation() {
        logger.warn("[BaseCertificateManager][notifySuccessfulInstallation] Sending device info");
        // Asks the service, through the message bus, to send device info after each successful
        // install.
        messageBus.sendMessageSilently(ServiceCommand.SEND_DEVICEINFO.asMessage());
    }

    protected abstract void performCertificateSync();

    /**
     * A disabled certificate policy wins over everything else: the queue is cleared and any unlock
     * request is cancelled, even when storage is usable. With usable storage, each entry is
     * reinstalled under an alias built from its issuer CN and serial, and then the queue is
     * cleared. With unusable storage and a non-empty queue, an unlock is requested. With unusable
     * storage and an empty queue, nothing happens.
     */
    protected void installPendingCertificates() {
        List<PendingCertificateStore.PendingCertificate> certificates = pendingCertificateStore.getPendingCertificates();
        if (!pendingCertificateStore.isCertificatePolicyEnabled()) {
            logger.warn("[%s] Cancelled pending CERTs as policy is disabled!", getTag());
            pendingCertificateStore.clearPendingCertificates();
            credentialStorageManager.cancelPendingUnlock();
            return;
        }

        CredentialStorageStatus credentialStatus = credentialStorageManager.getCredentialStorageStatus();
        /*
          Check credential storage status & perform operations accordingly.
         */
        if (credentialStatus == CredentialStorageStatus.USABLE) {
            credentialStorageManager.cancelPendingUnlock();
            if (!certificates.isEmpty()) {
                logger.debug("[%s] Installing pending CERTs, count=%s", getTag(), certificates.size());
                for (PendingCertificateStore.PendingCertificate cert : certificates) {
                    addCertificate(CertificateHelper.createAlias(CertificateHelper.getCommonName(cert.getIssuerDn()),
                                    cert.getSerialNumber()), cert.getCertificate(), cert.getCertificateType(),
                                    cert.getPassword(), cert.getInstallationType());
                }
                // The whole queue is cleared after the loop, using the list that was fetched
                // before it.
                pendingCertificateStore.clearPendingCertificates();
                logger.warn("[%s] Cleared pending CERTs ..", getTag());
            }
        }else if (!certificates.isEmpty()) {
            logger.warn("[%s] Cannot install pending CERTs, storage status=%s", getTag(), credentialStatus);
            logger.debug("[%s] Requesting storage unlock ..", getTag());
            credentialStorageManager.requestUnlock();
        }
    }

    protected void addForPendingInstall(final byte[] data,
                                         final String certificateType,
                                         final String password,
                                         final String issuerCn,
                                         final BigInteger serialNumber,
                                         final String alias,
                                         @Nullable final byte[] publicKey,
                                         @Nullable final byte[] privateKey,
                                         final String installType) {
        // Pending entries are deduplicated by issuer CN plus serial. An existing entry is kept
        // unchanged and is not replaced with the new data.
        PendingCertificateStore.PendingCertificate pendingCertificate = pendingCertificateStore.findPendingCertificate(issuerCn, serialNumber);
        if(pendingCertificate == null) {
            logger.info("[%s][addForPendingInstall] Storing cert '%s-%s' for later installation", getTag(), issuerCn, serialNumber);
            pendingCertificateStore.addPendingCertificate(issuerCn, serialNumber, data, certificateType, password, alias, publicKey, privateKey, installType);
        } else {
            logger.info("[BaseCertificateManager][addForPendingInstall] Certificate '%s-%s' is already in pending storage", issuerCn, serialNumber);
        }

        // An unlock is requested whenever storage is unusable, including when the entry was
        // already queued.
        if(credentialStorageManager.getCredentialStorageStatus() != CredentialStorageStatus.USABLE) {
            logger.warn("[%s][addForPendingInstall] Requesting credential storage to be unlocked!", getTag());
            credentialStorageManager.requestUnlock();
        }
    }

    /**
     * Shorthand for the full overload: the alias is built from the issuer CN and serial, no key
     * material is given, and the install type is "silent".
     */
    protected void addForPendingInstall(byte[] data, String certificateType, String password, String issuerCn, BigInteger serialNumber) {
        addForPendingInstall(data, certificateType, password, issuerCn, serialNumber, CertificateHelper.createAlias(issuerCn, serialNumber), null, null, "silent");
    }

    @Override
    public boolean deleteCertificate(String issuerCn, BigInteger serialNumber) {
        // The pending entry is dropped first, whether or not the certificate was ever installed.
        // If the queue is then empty, the unlock is cancelled and the pending hook runs.
        pendingCertificateStore.removePendingCertificate(issuerCn, serialNumber);
        if (pendingCertificateStore.getPendingCertificates().isEmpty()) {
            credentialStorageManager.cancelPendingUnlock();
            removePendingActionManager();
        }

        boolean result = false;
        try {
            // For example, serial 255 is logged as "ff".
            final String serialInHex = serialNumber.toString(HEX_RADIX);
            CertificateMetadata metadata = dbStorage.findCertificate(issuerCn, serialNumber);
            if (metadata == null) {
                logger.warn("[cert][%s][deleteCertificate] Nothing to delete cert[%s]", getTag(), serialInHex);
            } else {
                boolean deleted = credentialStorageManager.removeCertificate(metadata.getAlias(), false);
                // The non-short-circuit | makes both removal calls run, with false and then true.
                // The certificate counts as deleted if either call succeeds, and only then is its
                // metadata removed.
                if (deleted | credentialStorageManager.removeCertificate(metadata.getAlias(), true)) {
                    logger.info("[cert][%s][deleteCertificate] Certificate deleted [%s]", getTag(), serialInHex);
                    dbStorage.removeCertificate(metadata);
                    result =true;
                } else {
                    logger.error("[cert][%s][deleteCertificate] Failed to delete certificate [%s]", getTag(), metadata.getAlias());
                }
            }
        } catch (Exception e) {
            // Any exception leaves the result false.
            logger.error(String.format("[cert][%s][deleteCertificate] General error in deleting CERT", getTag()), e);
        }
        return result;
    }

    /**
     * No-op by default; subclasses override it to react when no certificates remain pending.
     */
    protected void removePendingActionManager(){
    }


    @Override
    public List<CertificateMetadata> listCertificates() {
        // Listed from the metadata database, so only certificates recorded by
        // doCertificateInstallation appear here.
        return dbStorage.getCertificates();
    }

    public Logger getLogger() {
        return logger;
    }

    public CredentialStorageManager getCredentialStorageManager() {
        return credentialStorageManager;
    }
}
