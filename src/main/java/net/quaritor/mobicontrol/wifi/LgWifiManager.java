/*
 * Turns WifiSettings into LG MDM Wi-Fi configurations and adds, updates or removes networks
 * through the LGMDMManager, calling saveWifiConfiguration after each successful change.
 * createProfileFrom builds a profile with a quoted SSID and shared defaults, then picks one of
 * four configure helpers by security mode to fill the key management, protocol, auth algorithm and
 * cipher bitsets and the credentials; the EAP helper looks up certificate aliases in
 * CertificateMetadataStorage. Add and update report their outcome through the inherited status
 * printers, and a negative MDM result is also logged by code. The three public mutators are
 * synchronized on the instance, so calls on the same manager run one at a time.
 */
package net.quaritor.mobicontrol.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.lge.mdm.LGMDMManager;
import com.lge.mdm.config.LGMDMWifiConfiguration;

import javax.inject.Inject;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.mobicontrol.cert.CertificateMetadataStorage;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * LG WiFi configuration manager.
 */
public class LgWifiManager extends GenericWiFiManager {

    /**
     * MDM facade that performs every add, enable, update, remove and save in this class.
     */
    private final LGMDMManager mdmManager;
    /**
     * Maps a certificate issuer and serial number to a stored alias; only the EAP helper uses it.
     */
    private final CertificateMetadataStorage certificateMetadataStorage;

    /**
     * Each collaborator is checked with Assert.notNull before it is stored; the context, journal,
     * bus and logger go to the base class.
     */
    @Inject
    public LgWifiManager(final LGMDMManager mdmManagerValue,
                         final Context contextValue,
                         final EventJournal eventJournalValue,
                         final MessageBus messageBusValue,
                         final CertificateMetadataStorage certificateMetadataStorage,
                         final Logger loggerValue) {
        super(contextValue, eventJournalValue, messageBusValue, loggerValue);
        Assert.notNull(mdmManagerValue, "mdmManager parameter can't be null.");
        Assert.notNull(certificateMetadataStorage, "certificateMetadataStorage parameter can't be null.");
        this.certificateMetadataStorage = certificateMetadataStorage;
        mdmManager = mdmManagerValue;
    }

    /**
     * Does nothing unless isValidWifiManager() holds. A non-negative result from addWifiNetwork is
     * used as the network id: it is passed to enableWifiNetwork and the configuration is then
     * saved. A negative result is an error code that goes to both the failure printer and
     * logWifiError.
     */
    @Override
    public synchronized void addWifiAccessPoint(final WifiSettings settings) {
        if (isValidWifiManager()) {
            // createProfileFrom throws IllegalStateException for a security mode outside WEP, WPA,
            // EAP and NONE, and that exception leaves this method.
            final LGMDMWifiConfiguration config = createProfileFrom(settings);
            Assert.notNull(config, "config parameter can't be null.");

            getLogger().info("[LgWiFiManager][addWifiAccessPoint] Adding network {SSID=%s}", settings.getSsid());
            final int result = mdmManager.addWifiNetwork(config);
            // Example: a result of 3 enables network 3 and saves. A result of -12 skips enable and
            // save, logs "Invalid EAP string" and posts a device-error event.
            if (result >= 0) {
                mdmManager.enableWifiNetwork(result, false);
                mdmManager.saveWifiConfiguration();

                printWiFiPolicyStatusSuccess(settings.getSsid());
            } else {
                printWiFiPolicyStatusFailed(settings.getSsid(), WifiConfigMode.WIFI_ADD, result);
                logWifiError(result);
            }
        }
    }

    /**
     * Builds a fresh profile and targets the caller's networkId. If a network with the same quoted
     * SSID already exists, its non-null key-management set replaces the one just built, so an
     * update keeps the existing key management. Unlike add, the network is not enabled again; the
     * configuration is only saved on success.
     */
    @Override
    public synchronized void updateWifiAccessPoint(final WifiSettings settings, final int networkId) {
        if (isValidWifiManager()) {
            final LGMDMWifiConfiguration config = createProfileFrom(settings);
            Assert.notNull(config, "config parameter can't be null.");

            config.networkId = networkId;

            // The lookup uses the same quoted form that createProfileFrom writes into
            // profile.SSID.
            final WifiConfiguration configuration = BaseWifiConfigurationHelper.findWifiConfigurationBySSID(StringUtils.convertToQuotedString(settings.getSsid()), getWifiManager().getConfiguredNetworks());

            if (configuration != null) {
                //fix the allowedKeyManagement when update
                if (configuration.allowedKeyManagement != null && !config.allowedKeyManagement.equals(configuration.allowedKeyManagement)) {
                    config.allowedKeyManagement = configuration.allowedKeyManagement;
                }
            }

            getLogger().info("[LgWiFiManager][updateWifiAccessPoint] Updating network {SSID=%s}", settings.getSsid());
            final int result = mdmManager.updateWifiNetwork(config);
            if (result >= 0) {
                mdmManager.saveWifiConfiguration();

                printWiFiPolicyStatusSuccess(settings.getSsid());
            } else {
                printWiFiPolicyStatusFailed(settings.getSsid(), WifiConfigMode.WIFI_UPDATE, result);
                logWifiError(result);
            }
        }
    }

    /**
     * The ssid is handed to the lookup unchanged. Removal and save happen only when
     * isValidConfiguration accepts the match; otherwise nothing is logged or changed.
     */
    @Override
    public synchronized void deleteWifiAccessPoint(final String ssid) {
        if (isValidWifiManager()) {
            final WifiConfiguration config = BaseWifiConfigurationHelper.findWifiConfigurationBySSID(ssid, getWifiManager()
                    .getConfiguredNetworks());
            if (BaseWifiConfigurationHelper.isValidConfiguration(config)) {
                getLogger().info("[LgWiFiManager][deleteWifiAccessPoint] Removing network {SSID=%s, netId=%s} ..", config.SSID, config.networkId);
                mdmManager.removeWifiNetwork(config.networkId);
                mdmManager.saveWifiConfiguration();
            }

        }
    }

    /**
     * The base handling always runs first. A device-error event is added only for negative codes
     * other than -1, and only for add or update. Example: add failing with -11 sends "Failed
     * adding WiFi config {SSID=...}. Internal Error=-11"; a -1 or a positive code adds nothing
     * here.
     */
    @Override
    protected void printWiFiPolicyStatusFailed(final String ssid, final WifiConfigMode mode, final int error) {
        super.printWiFiPolicyStatusFailed(ssid, mode, error);

        if (error < 0 && error != -1 && (mode == WifiConfigMode.WIFI_ADD || mode == WifiConfigMode.WIFI_UPDATE)) {
            String msg = String.format("Failed %s WiFi config {SSID=%1s}. Internal Error=%2s",
                    mode == WifiConfigMode.WIFI_ADD
                            ? "adding"
                            : "updating",
                    ssid,
                    error);
            getMessageBus().sendMessageSilently(DsMessages.forEventLogMessage(msg, McEvent.DEVICE_ERROR));
        }
    }

    /**
     * Maps the known MDM error codes to log messages. Any other code, for example -13, logs
     * nothing here, although the caller has already reported the failure status.
     */
    private void logWifiError(final int result) {
        switch (result) {
            case -10:
                getLogger().error("[LgWifiManager] No certificate name");
                break;
            case -11:
                getLogger().error("[LgWifiManager] Keystore is locked");
                break;
            case -12:
                getLogger().error("[LgWifiManager] Invalid EAP string");
                break;
            case -14:
                getLogger().error("[LgWifiManager] Invalid Phase2 string");
                break;
            case -1:
                getLogger().error("[LgWifiManager] General failure while adding WiFi config");
                break;
            default:
            	break;
        }

    }

    /**
     * Every profile gets the quoted SSID, status 1, priority 40 and hiddenSSID true. An anonymous
     * identity is copied for any mode when it is non-null. The mode-specific helper then sets bits
     * in the profile's bitsets.
     */
    private LGMDMWifiConfiguration createProfileFrom(final WifiSettings settings) {
        final LGMDMWifiConfiguration profile = new LGMDMWifiConfiguration();
        profile.SSID = StringUtils.convertToQuotedString(settings.getSsid());
        profile.status = 1;
        profile.priority = 40;
        profile.hiddenSSID = true;

        if (settings.getAnonymousIdentity() != null) {
            profile.setAnonymousIdentity(settings.getAnonymousIdentity());
        }

        switch (settings.getMode()) {
            case WEP:
                configureWep(settings, profile);
                break;
            case WPA:
                configureWpa(settings, profile);
                break;
            case EAP:
                configureEap(settings, profile);
                break;
            case NONE:
                configureOpened(profile);
                break;
            default:
                throw new IllegalStateException("Unexpected WifiSecurity mode: " + settings.getMode());
        }
        return profile;
    }

    /**
     * Used for mode NONE: key management NONE, both protocols, and the auth algorithm set is
     * cleared.
     */
    private static void configureOpened(final LGMDMWifiConfiguration profile) {
        profile.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        profile.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        profile.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        profile.allowedAuthAlgorithms.clear();
        profile.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
    }

    /**
     * Key management NONE with OPEN and SHARED auth. A WEP key is written only for a non-empty
     * password: quoted into key slot 0, with transmit index 0. A null or empty password leaves the
     * key slots as they are.
     */
    private static void configureWep(final WifiSettings settings, final LGMDMWifiConfiguration profile) {


        profile.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        profile.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        profile.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        profile.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        profile.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        profile.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

        if (!TextUtils.isEmpty(settings.getPassword())) {
            profile.wepTxKeyIndex = 0;
            profile.wepKeys[0] = StringUtils.convertToQuotedString(settings.getPassword());
        }
    }

    /**
     * WPA_PSK key management with both WPA and RSN protocols and both CCMP and TKIP ciphers. The
     * pre-shared key is always assigned from the quoted password, with no empty check.
     */
    private static void configureWpa(final WifiSettings settings, final LGMDMWifiConfiguration profile) {
        profile.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        profile.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        profile.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        profile.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        profile.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        profile.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        profile.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

        profile.preSharedKey = StringUtils.convertToQuotedString(settings.getPassword());
    }

    /**
     * Not static because it uses the logger and the certificate storage. The EAP method name comes
     * from getEapMethod().getName(). Phase 2 uses the enum constant name of the setting, or MSCHAP
     * with a warning when none is given.
     */
    private void configureEap(final WifiSettings settings, final LGMDMWifiConfiguration profile) {
        profile.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        profile.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        profile.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        profile.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        profile.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        profile.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        profile.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
        profile.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        profile.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

        profile.setEap(settings.getEapMethod().getName());
        if (settings.getPhase2Auth() != null) {
            profile.setPhase2(settings.getPhase2Auth().name());
        } else {
            // MSCHAP phase2 is a default fallback
            profile.setPhase2(WifiPhase2Auth.MSCHAP.name());
            getLogger().warn("[LgWifiManager][configureEap] Auth phase2 updated to %s", profile.getPhase2());
        }
        profile.setIdentity(settings.getUser());
        profile.setPassword(settings.getPassword());

        // A client certificate is set only when both issuer and serial number are present; a
        // half-filled pair is ignored.
        if ((settings.getUserCertificateIssuer() != null) && (settings.getUserCertificateSn() != null)) {
            profile.setClientCert(certificateMetadataStorage.findAlias(settings.getUserCertificateIssuer(), settings.getUserCertificateSn()));
            // The private key alias is read back from the client certificate just set, so it
            // always equals whatever findAlias returned.
            profile.setPrivateKey(profile.getClientCert());
        }

        // The CA certificate follows the same rule: both issuer and serial number are required.
        if ((settings.getCaCertificateIssuer() != null) && (settings.getCaCertificateSn() != null)) {
            profile.setCaCert(certificateMetadataStorage.findAlias(settings.getCaCertificateIssuer(), settings.getCaCertificateSn()));
        }

    }
}
