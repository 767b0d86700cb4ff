package util;

import java.util.regex.Pattern;

/** Host name helpers for the hostname verifier. */
public final class HostUtils {
    /** An IPv6 literal (hex digits around a colon) or an IPv4 literal (digits and dots). */
    private static final Pattern IP_ADDRESS = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    /** True when host is an IP address literal rather than a DNS name. */
    public static boolean isIpAddress(String host) {
        return IP_ADDRESS.matcher(host).matches();
    }

    private HostUtils() {
    }
}
