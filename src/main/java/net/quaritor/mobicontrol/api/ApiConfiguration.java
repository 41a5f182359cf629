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
        return String.format("%s (SDK %d%s)", mdm.getDisplayName(), sdkVersion, signed ? ", signed" : "");
    }

    @Override
    public String toString() {
        return vendor + "/" + mdm + " sdk=" + sdkVersion + (signed ? " signed" : "");
    }
}
