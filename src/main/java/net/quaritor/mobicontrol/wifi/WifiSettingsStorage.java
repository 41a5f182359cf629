/*
 * Reads Wi-Fi profiles from the shared settings storage, where each profile's fields sit under
 * indexed keys in the Wi-Fi feature section and a separate count key says how many profiles there
 * are. Callers take size() and call get for each index from 0 upward. get builds a WifiSettings,
 * turning stored integers into enum values and hex strings into certificate serial numbers. The
 * class also keeps a semicolon-joined list of saved SSIDs, written by storeSSIDList and read back
 * by readSSIDList, and clear wipes the section and blanks that list.
 */
package net.quaritor.mobicontrol.wifi;

import android.text.TextUtils;

import com.google.inject.Inject;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import net.quaritor.mobicontrol.agent.FeatureSection;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class WifiSettingsStorage {

    /**
     * Radix for parsing stored certificate serial numbers, so "1A" becomes 26.
     */
    private static final int HEX = 16;

    /**
     * Bit flags in the stored EAP value. resolveEapMethod tests them from FAST down to TLS, so the
     * highest set flag wins.
     */
    private static final int TLS_MASK = 1;

    private static final int TTLS_MASK = 2;

    private static final int LEAP_MASK = 4;

    private static final int PEAP_MASK = 8;

    private static final int FAST_MASK = 16;

    private static final String WIFI_COUNT = "Count";

    private static final String WIFI_SSID = "SSID";

    private static final String WIFI_MODE = "M";

    private static final String WIFI_PASSWORD = "PW";

    private static final String WIFI_REMOVEALL = "Remove";

    private static final String WIFI_PROTOCOL = "PT";

    private static final String WIFI_OTHER_IDENTITY = "AnonIdentity";

    private static final String WIFI_USER_CERT_ISSUER = "UserCertIssuer";

    private static final String WIFI_USER_CERT_SN = "UserCertSn";

    private static final String WIFI_CA_CERT_ISSUER = "CaCertIssuer";

    private static final String WIFI_CA_CERT_SN = "CaCertSn";

    private static final String WIFI_PHASE2_AUTH = "IDM";

    private static final String WIFI_USER = "UN";

    private static final String SAVED_SSID_LIST = "WifiConfig.savedSSIDList";

    private static final Pattern DIGITS = Pattern.compile("\\d+");

    /**
     * Section name shared by every per-profile key below. clear deletes this whole section in one
     * call.
     */
    @VisibleForTesting
    static final String SECTION_WIFI = FeatureSection.WIFI.getName();

    @VisibleForTesting
    static final StorageKey KEY_WIFI_COUNT = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_COUNT);

    @VisibleForTesting
    static final StorageKey KEY_WIFI_SSID = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_SSID);

    @VisibleForTesting
    static final StorageKey KEY_WIFI_MODE = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_MODE);

    @VisibleForTesting
    static final StorageKey KEY_PASSWORD = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_PASSWORD);

    @VisibleForTesting
    static final StorageKey KEY_REMOVE_ALL = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_REMOVEALL);

    /**
     * Holds the EAP bit mask that resolveEapMethod decodes, not an enum code.
     */
    @VisibleForTesting
    static final StorageKey KEY_EAP_MODE = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_PROTOCOL);

    @VisibleForTesting
    static final StorageKey KEY_ANON_IDENTITY = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_OTHER_IDENTITY);

    @VisibleForTesting
    static final StorageKey KEY_USER_CERT_ISSUER = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_USER_CERT_ISSUER);

    @VisibleForTesting
    static final StorageKey KEY_USER_CERT_SN = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_USER_CERT_SN);

    @VisibleForTesting
    static final StorageKey KEY_CA_CERT_ISSUER = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_CA_CERT_ISSUER);

    @VisibleForTesting
    static final StorageKey KEY_CA_CERT_SN = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_CA_CERT_SN);

    @VisibleForTesting
    static final StorageKey KEY_PHASE2_AUTH = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_PHASE2_AUTH);

    @VisibleForTesting
    static final StorageKey KEY_USER = StorageKey.forSectionAndKey(SECTION_WIFI, WIFI_USER);

    private final SettingsStorage storage;

    @Inject
    public WifiSettingsStorage(@NotNull final SettingsStorage storage) {
        Assert.notNull(storage, "storage parameter can't be null.");
        this.storage = storage;
    }

    public int size() {
        // Falls back to 0, so an empty section gives callers no indices to pass to get.
        return storage.getValue(KEY_WIFI_COUNT).getInteger(0);
    }

    /**
     * Maps one profile's stored bit mask to a single EAP method. A zero or negative mask gives
     * NONE, and so does a positive mask with none of the five known bits, such as 32. When several
     * bits are set, the first match in the order FAST, PEAP, LEAP, TTLS, TLS is taken, so a mask
     * of 10 (PEAP 8 plus TTLS 2) yields PEAP.
     */
    private WifiEapMethod resolveEapMethod(int index) {
        WifiEapMethod eapMethod;
        final int mask = storage.getValue(KEY_EAP_MODE.at(index)).getInteger(0);
        if (mask > 0) {
            if ((mask & FAST_MASK) != 0) {
                eapMethod = WifiEapMethod.FAST;
            }
            else if ((mask & PEAP_MASK) != 0) {
                eapMethod = WifiEapMethod.PEAP;
            }
            else if ((mask & LEAP_MASK) != 0) {
                eapMethod = WifiEapMethod.LEAP;
            }
            else if ((mask & TTLS_MASK) != 0) {
                eapMethod = WifiEapMethod.TTLS;
            }
            else if ((mask & TLS_MASK) != 0) {
                eapMethod = WifiEapMethod.TLS;
            }
            else {
                eapMethod = WifiEapMethod.NONE;
            }
        }
        else {
            eapMethod = WifiEapMethod.NONE;
        }
        return eapMethod;
    }

    /**
     * Returns a new instance of {@link WifiSettings}.
     *
     * @param index - WiFi index.
     * @return {@link WifiSettings}
     */
    public WifiSettings get(final int index) {
        // Each field comes from its own indexed key. Strings fall back to null, mode falls back to
        // 0 and phase 2 auth falls back to the NONE code, so a missing entry becomes an unset
        // field rather than an error.
        final WifiSettings.WifiSettingsBuilder builder = new WifiSettings.WifiSettingsBuilder();
        builder.setConfigurationVersionId(storage.getValue(KEY_WIFI_SSID.at(index)).getString(null))
                .setSsid(storage.getValue(KEY_WIFI_SSID.at(index)).getString(null))
                .setMode(WiFiSecurity.byMode(storage.getValue(KEY_WIFI_MODE.at(index)).getInteger(0)))
                .setPhase2Auth(
                        WifiPhase2Auth.byCode(storage.getValue(KEY_PHASE2_AUTH.at(index)).getInteger(WifiPhase2Auth.NONE.getCode())))
                .setUser(storage.getValue(KEY_USER.at(index)).getString(null))
                .setPassword(storage.getValue(KEY_PASSWORD.at(index)).getString(null))
                .setUserCertificateIssuer(storage.getValue(KEY_USER_CERT_ISSUER.at(index)).getString(null))
                .setCaCertificateIssuer(storage.getValue(KEY_CA_CERT_ISSUER.at(index)).getString(null))
                .setAnonymousIdentity(storage.getValue(KEY_ANON_IDENTITY.at(index)).getString(null));
        // Resolved separately because the stored value is a bit mask, not a direct code.
        builder.setEapMethod(resolveEapMethod(index));

        // Serial numbers are stored as hex text, so "0A3F" gives 2623. A non-hex value makes the
        // BigInteger constructor throw NumberFormatException out of get.
        String sn = storage.getValue(KEY_USER_CERT_SN.at(index)).getString(null);
        if (sn != null) {
            builder.setUserCertificateSn(new BigInteger(sn, HEX));
        }
        else {
            builder.setUserCertificateSn(null);
        }

        sn = storage.getValue(KEY_CA_CERT_SN.at(index)).getString(null);
        if (sn != null) {
            builder.setCaCertificateSn(new BigInteger(sn, HEX));
        }
        else {
            builder.setCaCertificateSn(null);
        }

        return builder.build();
    }

    /**
     * Removes every key in the Wi-Fi section, then overwrites the saved SSID list with an empty
     * string through storeSSIDList(null).
     */
    public void clear() {
        storage.deleteSection(SECTION_WIFI);
        storeSSIDList(null);
    }

    /**
     * Any nonzero stored value, including a negative one, means remove all. A missing value falls
     * back to 0, which means false.
     */
    public boolean shouldRemoveAll() {
        return storage.getValue(KEY_REMOVE_ALL).getInteger(0) != 0;
    }

    /**
     * Null and empty lists both store an empty string, which readSSIDList turns back into an empty
     * list. Otherwise entries are joined with ";", so ["Home", "Office"] is stored as
     * "Home;Office".
     */
    public void storeSSIDList(final List<String> wifiSSIDList) {
        if (wifiSSIDList != null && !wifiSSIDList.isEmpty()) {
            storage.setValue(
                    StorageKey.fromString(SAVED_SSID_LIST),
                    StorageValue.fromString(StringUtils.join(wifiSSIDList, ";")));
        }
        else {
            storage.setValue(StorageKey.fromString(SAVED_SSID_LIST), StorageValue.fromString(""));
        }
    }

    /**
     * An empty stored value returns a new, empty LinkedList. Otherwise the string is split on ";",
     * so "Home;Office" yields two entries.
     */
    public List<String> readSSIDList() {
        String savedSSIDs = storage.getValue(StorageKey.fromString(SAVED_SSID_LIST)).getString("");
        return !TextUtils.isEmpty(savedSSIDs)
                ? StringUtils.split(savedSSIDs, ";") : new LinkedList<String>();
    }

}
