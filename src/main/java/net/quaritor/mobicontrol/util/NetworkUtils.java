/*
 * Checks typed server addresses, as host or host:port. A port after the last colon must be 1 to
 * 65535. The host must then be a dotted-quad IPv4 address with every octet 0 to 255, or a host
 * name of at least two dot-separated labels that is not made only of digits and dots.
 */
package net.quaritor.mobicontrol.util;

import java.util.regex.Pattern;

public final class NetworkUtils {

    private static final int MAX_PORT = 65535;
    private static final int MAX_OCTET = 255;

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private static final Pattern HOST_NAME =
            Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+");

    private NetworkUtils() {
    }

    /**
     * True for "a.b.c.d" with every part 0-255.
     */
    public static boolean isIpV4AddressValid(final String text) {
        if (text == null || !IPV4.matcher(text).matches()) {
            return false;
        }
        for (final String octet : text.split("\\.")) {
            if (Integer.parseInt(octet) > MAX_OCTET) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for "host[:port]" where host is an IPv4 address or a dotted host name, e.g.
     * "127.0.0.1:5494" or "ds.example.com".
     */
    public static boolean isServerAddress(final String text) {
        if (text == null) {
            return false;
        }
        String host = text.trim();
        final int colon = host.lastIndexOf(':');
        if (colon != -1) {
            final String port = host.substring(colon + 1);
            if (!isPort(port)) {
                return false;
            }
            host = host.substring(0, colon);
        }
        return isIpV4AddressValid(host) || (HOST_NAME.matcher(host).matches() && !isNumericHost(host));
    }

    private static boolean isNumericHost(final String host) {
        return host.matches("[\\d.]+");
    }

    private static boolean isPort(final String text) {
        // The cap of five digits keeps parseInt in range; "0" and "65536" pass this line and are
        // rejected by the range check below.
        if (text.length() == 0 || text.length() > 5 || !text.matches("\\d+")) {
            return false;
        }
        final int port = Integer.parseInt(text);
        return port > 0 && port <= MAX_PORT;
    }
}
