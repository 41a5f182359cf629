/*
 * Implements the Wi-Fi manager on Samsung devices through the enterprise WifiPolicy, which
 * addresses networks by SSID. createProfileFrom maps WifiSettings to a WifiAdminProfile whose
 * security string encodes the mode: "PSK" for WPA, "EAP-<method>" for EAP, and the mode name for
 * WEP and NONE. createSettingsFrom reverses that mapping when a profile is read back. Add and
 * update push the profile with setWifiProfile and report its boolean outcome through the inherited
 * status printers. Delete only logs failures. EAP certificate aliases come from
 * CertificateMetadataStorage.
 */
package net.quaritor.mobicontrol.wifi;

import android.app.enterprise.WifiAdminProfile;
import android.app.enterprise.WifiPolicy;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import javax.inject.Inject;

import net.quaritor.mobicontrol.cert.CertificateMetadataStorage;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * WiFi manager for Samsung devices.
 */
public class SamsungWifiManager extends GenericWiFiManager {

    /**
     * Security string written for WPA profiles; createSettingsFrom maps it back to
     * WiFiSecurity.WPA.
     */
    private static final String PSK = "PSK";
    /**
     * Written into wepKeyId whenever configureWep sets wepKey1.
     */
    private static final int WEP_KEYINDEX = 1;

    private final WifiPolicy wifiPolicy;
    private final CertificateMetadataStorage certificateMetadataStorage;

    @Inject
    public SamsungWifiManager(final WifiPolicy wifiPolicy,
                              final Context context,
                              final EventJournal eventJournal,
                              final MessageBus messageBus,
                              final CertificateMetadataStorage certificateMetadataStorage,
                              final Logger logger) {
        super(context, eventJournal, messageBus, logger);
        Assert.notNull(wifiPolicy, "wifiPolicy parameter can't be null.");
        Assert.notNull(certificateMetadataStorage, "certificateMetadataStorage parameter can't be null.");
        this.certificateMetadataStorage = certificateMetadataStorage;
        this.wifiPolicy = wifiPolicy;
    }

    /**
     * Returns null when the policy has no profile for the id, or when the profile's ssid is empty.
     */
    @Override
    public WifiSettings getAccessPointBySsid(final String accessPointId) {
        final WifiAdminProfile profile = wifiPolicy.getWifiProfile(accessPointId);
        return createSettingsFrom(profile);
    }

    /**
     * An IllegalArgumentException from setWifiProfile is logged and leaves result false, which is
     * reported as a failure. The policy returns only a boolean, so the failure code passed on is a
     * fixed -1.
     */
    @Override
    public void addWifiAccessPoint(final WifiSettings settings) {
        if (isValidWifiManager()) {
            final WifiAdminProfile profile = createProfileFrom(settings);
            Assert.notNull(profile, "profile parameter can't be null.");

            getLogger().info("[SamsungWiFiManager][addWifiAccessPoint] Adding network {SSID=%s}", settings.getSsid());
            boolean result = false;
            try {
                result = wifiPolicy.setWifiProfile(profile);
            } catch (final IllegalArgumentException e) {
                getLogger().error("Exception:", e);
            }

            if (result) {
                printWiFiPolicyStatusSuccess(settings.getSsid());
            } else {
                printWiFiPolicyStatusFailed(settings.getSsid(), WifiConfigMode.WIFI_ADD, -1);
            }
        }
    }

    @Override
    public synchronized void updateWifiAccessPoint(final WifiSettings settings, final int networkId) {
        // Runs only when the policy already holds a profile for this SSID; otherwise the call does
        // nothing at all. networkId is not used, because the profile is matched by SSID.
        if (isValidWifiManager() && (wifiPolicy.getWifiProfile(settings.getSsid()) != null)) {

            final WifiAdminProfile profile = createProfileFrom(settings);
            Assert.notNull(profile, "profile parameter can't be null.");

            getLogger().info("[SamsungWiFiManager][updateWifiAccessPoint] Updating network {SSID=%s}", settings.getSsid());
            // An exception thrown here is not caught and reaches the caller.
            final boolean result = wifiPolicy.setWifiProfile(profile);

            if (result) {
                printWiFiPolicyStatusSuccess(settings.getSsid());
            } else {
                printWiFiPolicyStatusFailed(settings.getSsid(), WifiConfigMode.WIFI_UPDATE, -1);
            }
        }
    }

    @Override
    public void deleteWifiAccessPoint(final String ssid) {
        // Never throws: a false return is logged as a warning, and any exception is logged as an
        // error.
        if (isValidWifiManager()) {
            getLogger().info("[SamsungWiFiManager][deleteWifiAccessPoint] Removing network SSID %s", ssid);
            try {
                boolean successfullyDeleted = wifiPolicy.removeNetworkConfiguration(ssid);
                if (!successfullyDeleted) {
                    getLogger().warn("[SamsungWifiManager][deleteWifiAccessPoint] Failed to delete SSID %s", ssid);
                }
            } catch (Exception ex) {
                getLogger().error("[SamsungWifiManager][deleteWifiAccessPoint] Failed to delete ssid " + ssid, ex);
            }
        }
    }

    //method receives WifiAdminProfile from MDM and converts to our WifiSettings
    private static WifiSettings createSettingsFrom(final WifiAdminProfile profile) {
        // Builds settings only from a non-null profile with a non-empty ssid; the ssid also serves
        // as the configuration version id. The password is copied as is. WEP keys and certificates
        // are not read back.
        WifiSettings result = null;
        if (profile != null && !TextUtils.isEmpty(profile.ssid)) {

            final WifiSettings.WifiSettingsBuilder wsb = new WifiSettings.WifiSettingsBuilder();
            wsb.setConfigurationVersionId(profile.ssid)
                    .setSsid(profile.ssid);

            //passwords
            wsb.setPassword(profile.password);

            // Examples: "psk" becomes ["PSK"] and maps to WPA. "wep" becomes ["WEP"] and maps to
            // WEP. "eap-tls" becomes ["EAP", "TLS"] and maps to EAP with
            // WifiEapMethod.valueOf("TLS").
            final String[] security = getSecurityDescriptors(profile.security);
            if (security != null) {
                // security[0] must be PSK or an exact WiFiSecurity constant name, otherwise valueOf
                // throws IllegalArgumentException.
                final WiFiSecurity wiFiSecurity = PSK.equals(security[0]) ? WiFiSecurity.WPA : WiFiSecurity.valueOf(security[0]);
                wsb.setMode(wiFiSecurity);
                // The EAP method is set only for EAP with a second part, so a plain "EAP" leaves
                // it unset.
                if (security.length > 1 && wiFiSecurity.equals(WiFiSecurity.EAP)) {
                    wsb.setEapMethod(WifiEapMethod.valueOf(security[1]));
                }

            }

            // TODO profile.wepKey1 - not supported
            // TODO profile.wepKey2 - not supported
            // TODO profile.wepKey3 - not supported
            // TODO profile.wepKey4 - not supported
            // TODO profile.wepKeyId - not supported
            // TODO profile.clientCertification not supported
            // TODO profile.caCertificate - not supported

            result = wsb.build();
        }
        return result;
    }

    /**
     * Uppercases the string and splits it on "-" only when it starts with "EAP" and contains a
     * dash. Any other value, such as "WPA-X", comes back whole as a one-element array.
     */
    private static String[] getSecurityDescriptors(final String security) {
        final String compositeSecurity = security.toUpperCase();
        final String[] ss;
        if (compositeSecurity.startsWith(WiFiSecurity.EAP.name()) && compositeSecurity.contains("-")) {
            final List<String> descriptors = StringUtils.split(compositeSecurity, "-");
            ss = descriptors.toArray(new String[descriptors.size()]);
        } else {
            ss = new String[]{compositeSecurity};
        }
        return ss;
    }

    /**
     * The SSID is stored unquoted. Only the security fields of the chosen mode are filled, and
     * NONE just records "NONE" as its security string.
     */
    private WifiAdminProfile createProfileFrom(final WifiSettings settings) {

        final WifiAdminProfile profile = new WifiAdminProfile();
        profile.ssid = settings.getSsid();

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
                profile.security = settings.getMode().name();
                break;

            default:
                throw new IllegalStateException("Unexpected WifiSecurity mode: " + settings.getMode());
        }
        getLogger().debug("[SamsungWifiManager][createProfileFrom] WiFi profile security set to '%s'", profile.security);
        return profile;
    }

    /**
     * Security becomes "EAP-" plus the method name. With no method it becomes "EAP-" plus
     * WifiEapMethod.TLS in its string form. Phase 2 falls back to MSCHAPV2 with a warning. The
     * anonymous identity is copied only for EAP and only when it is non-null.
     */
    private void configureEap(final WifiSettings settings, final WifiAdminProfile profile) {
        getLogger().debug("[SamsungWifiManager][configureEap] mode=%s, method=%s", settings.getMode(), settings.getEapMethod());
        profile.security = settings.getMode().name() + '-' + (settings.getEapMethod() != null ? settings.getEapMethod().getName() : WifiEapMethod.TLS);

        if (settings.getPhase2Auth() != null) {
            profile.phase2 = settings.getPhase2Auth().name();
        } else {
            // MSCHAPv2 is a default fallback
            profile.phase2 = WifiPhase2Auth.MSCHAPV2.name();
            getLogger().warn("[SamsungWifiManager][configureEap] Auth phase2 updated to %s", profile.phase2);
        }

        profile.userIdentity = settings.getUser();
        profile.password = settings.getPassword();

        if (settings.getAnonymousIdentity() != null) {
            profile.anonymousIdentity = settings.getAnonymousIdentity();
        }

        // Issuer and serial number must both be present. The same alias is used as the private
        // key.
        if ((settings.getUserCertificateIssuer() != null) && (settings.getUserCertificateSn() != null)) {
            profile.clientCertification = certificateMetadataStorage.findAlias(settings.getUserCertificateIssuer(), settings.getUserCertificateSn());
            profile.privateKey = profile.clientCertification;
        }

        // TODO: check if CA certificate is required
        if ((settings.getCaCertificateIssuer() != null) && (settings.getCaCertificateSn() != null)) {
            // Set only when both CA issuer and serial number are present.
            profile.caCertificate = certificateMetadataStorage.findAlias(settings.getCaCertificateIssuer(), settings.getCaCertificateSn());
        }
    }

    /**
     * The password goes into psk as given, without quoting.
     */
    private static void configureWpa(final WifiSettings settings, final WifiAdminProfile profile) {
        profile.security = PSK;
        profile.psk = settings.getPassword();
    }

    /**
     * The WEP key comes from WifiUtils.getWepKey and is stored only for a non-empty password,
     * together with key id WEP_KEYINDEX.
     */
    private static void configureWep(final WifiSettings settings, final WifiAdminProfile profile) {
        profile.security = settings.getMode().name();
        if (!TextUtils.isEmpty(settings.getPassword())) {
            profile.wepKey1 = WifiUtils.getWepKey(settings.getPassword());
            profile.wepKeyId = WEP_KEYINDEX;
        }
    }

}
