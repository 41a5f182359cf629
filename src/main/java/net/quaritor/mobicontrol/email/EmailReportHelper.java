package net.quaritor.mobicontrol.email;

import net.quaritor.mobicontrol.common.R;

/**
 * Messages reported to the server about e-mail configuration.
 */
public final class EmailReportHelper {

    private EmailReportHelper() {
    }

    /**
     * Resource id of the "user cancelled" message for the given kind of account ("email" or "exchange").
     */
    public static int getUserCanceledError(String accountKind) {
        return "exchange".equalsIgnoreCase(accountKind) ? R.string.email_user_canceled_exchange : R.string.email_user_canceled;
    }
}
