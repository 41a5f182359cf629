/*
 * Immutable value describing one MDM API choice. Equality and hash cover all four fields, so two
 * instances built from the same values count as the same configuration in lists and maps.
 */
package net.quaritor.mobicontrol.api;

/**
 * One MDM API configuration: vendor, MDM, Android SDK level and whether the agent carries the
 * platform signature.
 */
public class ApiConfiguration {
    private final Vendor vendor;
    private final Mdm mdm;
    private final int sdkVersion;
    private final boolean signed;

    public ApiConfiguration(Vendor vendor, Mdm mdm, int sdkVersion, boolean signed) {
        this.vendor = vendor;
        this.mdm = mdm;
        this.sdkVersion = sdkVersion;
        this.signed = signed;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public Mdm getMdm() {
        return mdm;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * Text shown to the user, e.g. "Samsung MDM 3 (SDK 15, signed)".
     */
    public String toDisplayString() {
        // With signed false the suffix is empty, giving e.g. "Samsung MDM 3 (SDK 15)". The vendor
        // is not shown, and mdm must be non-null.
        return String.format("%s (SDK %d%s)", mdm.getDisplayName(), sdkVersion, signed ? ", signed" : "");
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ApiConfiguration)) {
            return false;
        }
        final ApiConfiguration that = (ApiConfiguration) o;
        // The enum fields are compared by identity, which is enough for enum constants.
        return vendor == that.vendor && mdm == that.mdm && sdkVersion == that.sdkVersion && signed == that.signed;
    }

    @Override
    public int hashCode() {
        // Vendor and mdm must be non-null, or this throws NullPointerException. The final doubling
        // plus the flag keeps the signed and unsigned forms of otherwise equal values one apart,
        // even after overflow, so their hashes always differ.
        return ((vendor.hashCode() * 31 + mdm.hashCode()) * 31 + sdkVersion) * 2 + (signed ? 1 : 0);
    }

    @Override
    public String toString() {
        // Debug form such as "SAMSUNG/SAMSUNG_MDM3 sdk=15 signed", built from the enum constant
        // names rather than the display names.
        return vendor + "/" + mdm + " sdk=" + sdkVersion + (signed ? " signed" : "");
    }
}
