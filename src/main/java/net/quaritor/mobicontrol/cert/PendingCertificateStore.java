/*
 * Keeps certificates that are waiting to be installed in the settings store. Each certificate is
 * one entry under keys Cert1 to CertN of the PendingCerts section, and a Count key holds N. An
 * entry is nine fields (issuer, hex serial, hex certificate, type, password, alias, hex public
 * key, hex private key, install type) joined with '|', then UTF-8 encoded and hex encoded as a
 * whole. Adding first removes any entry with the same issuer and serial, and removal shifts later
 * entries down so indices stay contiguous. Reads parse every index from 1 to Count into
 * PendingCertificate values.
 */
package net.quaritor.mobicontrol.cert;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.ArrayUtils;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.StringUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Internal storage for pending certificates.
 */
@Singleton
public class PendingCertificateStore {

    @VisibleForTesting
    static final String PENDING_CERT_SECTION = "PendingCerts";

    /**
     * Holds the number of stored entries. It reads as 0 when missing, and deleting the section
     * resets it that way.
     */
    @VisibleForTesting
    static final StorageKey KEY_COUNT = StorageKey.forSectionAndKey(PENDING_CERT_SECTION, "Count");

    /**
     * Used with at(i) for i from 1 to Count; index 0 is never written.
     */
    @VisibleForTesting
    static final StorageKey KEY_CERT_PREFIX = StorageKey.forSectionAndKey(PENDING_CERT_SECTION, "Cert");

    /**
     * Lives in the Info section, outside PendingCerts, so clearPendingCertificates leaves it
     * untouched.
     */
    @VisibleForTesting
    static final StorageKey KEY_CERT_INFO_CID = StorageKey.forSectionAndKey("Info", "CId");

    public static final String UTF_8 = "UTF-8";
    public static final char SEPARATOR = '|';
    /**
     * The bar is escaped because an unescaped '|' is regex alternation of two empty patterns,
     * which would split between every character.
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\|");
    /**
     * Field positions within one split entry. They must match the append order in
     * addPendingCertificate.
     */
    public static final int INDEX_ISSUER = 0;
    public static final int INDEX_SERIAL = 1;
    public static final int INDEX_DATA = 2;
    public static final int INDEX_CERT_TYPE = 3;
    public static final int INDEX_PASSWORD = 4;
    private static final int INDEX_ALIAS_KEY = 5;
    private static final int INDEX_PUBLIC_KEY = 6;
    private static final int INDEX_PRIVATE_KEY = 7;
    private static final int INDEX_INSTALL_TYPE = 8;
    /**
     * Radix for serial numbers, so serial 255 is stored as "ff".
     */
    public static final int HEX = 16;

    /**
     * Install-type values. parseData falls back to the silent type when the field is absent.
     */
    public static final String UI_INSTALL_TYPE = "ui";
    public static final String SILENT_INSTALL_TYPE = "silent";

    private final SettingsStorage storage;
    private final Logger logger;

    @Inject
    public PendingCertificateStore(final SettingsStorage storage, final Logger logger) {
        Assert.notNull(storage, "storage parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");

        this.storage = storage;
        this.logger = logger;
    }

    /**
     * True when the Info/CId setting holds a non-empty string. TextUtils.isEmpty treats the null
     * default as empty.
     */
    public boolean isCertificatePolicyEnabled() {
        String certificatePolicyId = storage.getValue(KEY_CERT_INFO_CID).getString(null);
        return !TextUtils.isEmpty(certificatePolicyId);
    }

    /**
     * Replaces any entry with the same issuer and serial, then appends the new one at index
     * Count+1. Count is read only after that removal. For example, with Count 2 and a match at
     * index 1, the old entry goes, Count drops to 1, and the new entry lands at Cert2 with Count
     * back at 2.
     */
    public void addPendingCertificate(final String issuerName, final BigInteger serialNumber, final byte[] certificateData,
                                      final String certificateType, final String password,final String alias,final @Nullable byte[] publicKey,
                                      final @Nullable byte[] privateKey, final String installationType) {
        // We should not have multiple pending certificates with same name, let's remove them
        PendingCertificate pendingCertificate = findPendingCertificate(issuerName, serialNumber);
        if (pendingCertificate != null) {
            removePendingCertificate(issuerName, serialNumber);
        }

        int count = storage.getValue(KEY_COUNT).getInteger(0);
        count++;

        final String certificateDataHex = StringUtils.byteArrayToHex(certificateData);

        final StringBuilder builder = new StringBuilder();
        builder.append(issuerName).append(SEPARATOR);
        builder.append(serialNumber.toString(HEX)).append(SEPARATOR);
        builder.append(certificateDataHex).append(SEPARATOR);
        builder.append(certificateType).append(SEPARATOR);
        builder.append(password).append(SEPARATOR);
        builder.append(alias).append(SEPARATOR);
        // A null key is written as an empty field rather than the text "null".
        builder.append(((publicKey != null) ? StringUtils.byteArrayToHex(publicKey) : "")).append(SEPARATOR);
        builder.append(((privateKey != null) ? StringUtils.byteArrayToHex(privateKey) : "")).append(SEPARATOR);
        builder.append(installationType);

        try {
            // The joined line is hex encoded as a whole, so the stored value contains only hex
            // digits whatever characters the fields hold.
            final String hexValue = StringUtils.byteArrayToHex(builder.toString().getBytes(UTF_8));
            // The entry is written before Count is raised, so Count never covers an index that has
            // not been written yet.
            storage.setValue(KEY_CERT_PREFIX.at(count), StorageValue.fromString(hexValue));
            storage.setValue(KEY_COUNT, StorageValue.fromInt(count));

        } catch (final UnsupportedEncodingException e) {
            logger.error("UTF-8 is not supported. That's strange", e); //$NON-NLS-1$
            // UTF-8 support is required of every Java platform, so this branch is not expected; it
            // is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses every entry afresh and returns the first with an equal issuer DN and a numerically
     * equal serial, or null if none matches.
     */
    public PendingCertificate findPendingCertificate(final String issuerDn, final BigInteger serialNumber) {
        List<PendingCertificate> pendingCertificates = getPendingCertificates();
        for (PendingCertificate c : pendingCertificates)
            if (c.isTheSame(issuerDn, serialNumber))
                return c;
        return null;
    }

    /**
     * Removes only the first matching entry. For example, with Count 3 and a match at 2, Cert2 is
     * deleted, Count is stored as 2, and Cert3 moves to Cert2. With no match, storage is
     * unchanged. An UnsupportedEncodingException is logged and the scan goes on.
     */
    public synchronized void removePendingCertificate(final String issuerName, final BigInteger serialNumber) {
        final int count = storage.getValue(KEY_COUNT).getInteger(0);
        for (int i = 1; i <= count; i++) {
            final String data = storage.getValue(KEY_CERT_PREFIX.at(i)).getString(null);
            // A missing index is skipped rather than ending the scan.
            if (data == null) {
                continue;
            }
            try {
                final String stringData = new String(StringUtils.hexToByteArray(data), UTF_8);
                final String[] splitData = SEPARATOR_PATTERN.split(stringData);
                if (certificateMatches(splitData, issuerName, serialNumber)) {
                    storage.deleteKey(KEY_CERT_PREFIX.at(i));
                    // Stored from the count read at the start, before renumbering moves the later
                    // keys.
                    storage.setValue(KEY_COUNT, StorageValue.fromInt(count - 1));
                    // shifts the entries after i down by one
                    renumberPendingCertificateKeys(i, count);
                    logger.debug("Pending CERT with alias '%s-%s' removed!", issuerName, serialNumber);
                    return;
                }
            } catch (final UnsupportedEncodingException e) {
                logger.error("[PendingCertificateStore][removePendingCertificate]" +
                        " We don't support UTF8???", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Moves each value from index i to i-1 for i from position+1 to count, deleting the source
     * key, so the old last index ends up empty. Going in ascending order means each target slot
     * has already been emptied.
     */
    private void renumberPendingCertificateKeys(final int position, final int count) {
        for (int i = position + 1; i <= count; i++) {
            StorageValue value = storage.getValue(KEY_CERT_PREFIX.at(i));
            storage.deleteKey(KEY_CERT_PREFIX.at(i));
            storage.setValue(KEY_CERT_PREFIX.at(i - 1), value);
        }
    }

    /**
     * Compares against the stored hex text of the serial, so the same radix must be used as when
     * the entry was written. issuerName must be non-null.
     */
    private static boolean certificateMatches(final String[] splitData, final String issuerName, final BigInteger serialNumber) {
        return issuerName.equals(splitData[INDEX_ISSUER]) && serialNumber.toString(HEX).equals(splitData[INDEX_SERIAL]);
    }

    /**
     * Deletes the whole PendingCerts section, Count included, so later reads see Count 0.
     */
    public synchronized void clearPendingCertificates() {
        storage.deleteSection(PENDING_CERT_SECTION);
    }

    /**
     * Reads indices 1 to Count in order and skips missing entries, so the list can be shorter than
     * Count. Each call returns a new list.
     */
    public synchronized List<PendingCertificate> getPendingCertificates() {
        final int count = storage.getValue(KEY_COUNT).getInteger(0);

        final List<PendingCertificate> result = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            final String data = storage.getValue(KEY_CERT_PREFIX.at(i)).getString(null);
            final PendingCertificate cert = parseData(data);
            if (cert != null) {
                result.add(cert);
            }
        }
        return result;
    }

    /**
     * Reverses the encoding used by addPendingCertificate: hex to bytes, UTF-8 to text, then split
     * on '|'. Issuer, serial, data and type are indexed directly. When the array is too short,
     * password falls back to "", alias to null and install type to silent. Pattern.split drops
     * trailing empty strings, so an entry ending in empty fields also comes back short.
     */
    private PendingCertificate parseData(final String data) {
        if (data == null) {
            return null;
        }
        try {
            final String stringData = new String(StringUtils.hexToByteArray(data), UTF_8);
            final String[] splitData = SEPARATOR_PATTERN.split(stringData);
            PendingCertificate pendingCertificate;

            int length = splitData.length;
            // A key field that is absent from the split array yields a null array.
            byte[] publicKey = getByteArrayByIndex(splitData, INDEX_PUBLIC_KEY);
            byte[] privateKey = getByteArrayByIndex(splitData, INDEX_PRIVATE_KEY);
            byte[] certificateData = getByteArrayByIndex(splitData, INDEX_DATA);

            // The serial is parsed back with radix 16, so "ff" becomes 255.
            pendingCertificate = new PendingCertificate(splitData[INDEX_ISSUER], new BigInteger(splitData[INDEX_SERIAL], HEX),
                    certificateData, splitData[INDEX_CERT_TYPE], length > INDEX_PASSWORD ? splitData[INDEX_PASSWORD] : "", publicKey, privateKey,
                    (length > INDEX_ALIAS_KEY) ?splitData[INDEX_ALIAS_KEY] : null, (length > INDEX_INSTALL_TYPE) ?splitData[INDEX_INSTALL_TYPE] : SILENT_INSTALL_TYPE);
            return pendingCertificate;
        } catch (final UnsupportedEncodingException e) {
            logger.error("UTF-8 is not supported. That's strange", e); //$NON-NLS-1$
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null only when the array has no element at index. A present field, even an empty
     * one, goes to hexToByteArray.
     */
    private byte[] getByteArrayByIndex(String[] splitData, int index) {
        final String value = (splitData.length > index) ? splitData[index] : null;
        return (value != null) ? StringUtils.hexToByteArray(value): null;
    }

    /**
     * Class responsible for holding pending certificates information.
     */
    public static final class PendingCertificate {
        private final String issuerDn;
        private final BigInteger serialNumber;
        private final byte[] certificate;
        private final String certificateType;
        private final String password;
        private final byte[] publicKey;
        private final byte[] privateKey;
        private final String alias;
        private final String installType;

        /**
         * Issuer, serial, certificate and type are asserted non-null; password, keys, alias and
         * install type may be null. Only the certificate bytes pass through
         * ArrayUtils.copyByteArray; the key arrays are kept as given.
         */
        @VisibleForTesting
        PendingCertificate(final String issuerDn, final BigInteger serialNumber, final byte[] certificate,
                           final String certificateType, final String password, final byte[] publicKey,
                           final byte[] privateKey, final String alias, final String installationType) {
            Assert.notNull(issuerDn, "issuerDn should not be null");
            Assert.notNull(serialNumber, "serialNumber should not be null");
            Assert.notNull(certificate, "certificate should not be null");
            Assert.notNull(certificateType, "certificateType should not be null");
            this.issuerDn = issuerDn;
            this.serialNumber = serialNumber;
            this.certificate = ArrayUtils.copyByteArray(certificate);
            this.certificateType = certificateType;
            this.password = password;
            this.publicKey = publicKey;
            this.privateKey = privateKey;
            this.alias = alias;
            this.installType = installationType;
        }

        public String getIssuerDn() {
            return issuerDn;
        }

        public BigInteger getSerialNumber() {
            return serialNumber;
        }

        /**
         * Passes the bytes through copyByteArray again on every call.
         */
        public byte[] getCertificate() {
            return ArrayUtils.copyByteArray(certificate);
        }

        public String getCertificateType() {
            return certificateType;
        }

        public String getPassword() {
            return password;
        }

        /**
         * Both arguments must be non-null, since equals is called on them. The serial is compared
         * with BigInteger.equals.
         */
        public boolean isTheSame(final String issuerDn, final BigInteger serialNumber) {
            return issuerDn.equals(this.issuerDn) && serialNumber.equals(this.serialNumber);
        }

        /**
         * Compares certificate bytes, type, issuer, password and serial. Alias, keys and install
         * type are ignored, so entries that differ only in those compare equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final PendingCertificate that = (PendingCertificate) o;

            if (!Arrays.equals(certificate, that.certificate)) return false;
            if (certificateType != null ? !certificateType.equals(that.certificateType) : that.certificateType != null)
                return false;
            if (issuerDn != null ? !issuerDn.equals(that.issuerDn) : that.issuerDn != null) return false;
            if (password != null ? !password.equals(that.password) : that.password != null) return false;
            if (serialNumber != null ? !serialNumber.equals(that.serialNumber) : that.serialNumber != null)
                return false;

            return true;
        }

        /**
         * Combines the same five fields as equals, so equal objects always get equal hashes.
         */
        @Override
        public int hashCode() {
            int result = issuerDn != null ? issuerDn.hashCode() : 0;
            result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
            result = 31 * result + (certificate != null ? Arrays.hashCode(certificate) : 0);
            result = 31 * result + (certificateType != null ? certificateType.hashCode() : 0);
            result = 31 * result + (password != null ? password.hashCode() : 0);
            return result;
        }

        /**
         * Returns the stored array itself, with no copy step.
         */
        public byte[] getPrivateKey() {
            return privateKey;
        }

        public byte[] getPublicKey() {
            return publicKey;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * False for a null key or a zero-length key.
         */
        public boolean hasPrivateKey() {
            return (privateKey != null) && privateKey.length > 0;
        }

        public String getInstallationType() {
            return installType;
        }

        /**
         * True for any value other than "silent", ignoring case, including null.
         */
        public boolean isNotSilent() {
            return !SILENT_INSTALL_TYPE.equalsIgnoreCase(installType);
        }
    }
}
