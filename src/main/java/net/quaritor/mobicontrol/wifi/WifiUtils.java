package net.quaritor.mobicontrol.wifi;

import net.quaritor.mobicontrol.util.StringUtils;

/**
 * Wi-Fi helpers.
 */
public final class WifiUtils {

    private WifiUtils() {
    }

    /**
     * A hexadecimal key of 10, 26 or 58 digits is used as is; any other password is an ASCII key and is quoted.
     */
    public static String getWepKey(String password) {
        final int length = password.length();
        if ((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*")) {
            return password;
        }
        return StringUtils.convertToQuotedString(password);
    }
}
