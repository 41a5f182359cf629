package net.quaritor.mobicontrol.email;

/**
 * Ties an e-mail account of the server's configuration to the account made for it on the device.
 */
public class EmailAccountIdMapping {

    private final String mobiControlId;
    private final String nativeId;
    private final String accountType;

    public EmailAccountIdMapping(final String mobiControlId, final String nativeId, final String accountType) {
        this.mobiControlId = mobiControlId;
        this.nativeId = nativeId;
        this.accountType = accountType;
    }

    public String getMobiControlId() {
        return mobiControlId;
    }

    public String getNativeId() {
        return nativeId;
    }

    public String getAccountType() {
        return accountType;
    }
}
