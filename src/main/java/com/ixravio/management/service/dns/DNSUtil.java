package com.ixravio.management.service.dns;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A basic utility class for assistance with DNS lookups.  These methods can be used by the various
 * DNSService implementations to do some sanity checking and canonicalization of DNS names.
 * <p>All IP addresses dealt with in this class assume network byte order</p>
 */
public class DNSUtil {

    /** Determine if the specified string is in "nnn.nnn.nnn.nnn" format */
    private final static Pattern IPV4_PATTERN = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
    /** Determine if the specified string is in "xx:xx:xx:xx:xx:xx:xx:xx" format */
    private final static Pattern IPV6_PATTERN = Pattern.compile("([0-9a-fA-F]{0,4})(\\:([0-9a-fA-F]{0,4})){2,7}");

    /**
     * Check to see if the specified node name is a valid IPv4 address.
     *
     * @param nodename The input that came in from the config data.
     * @return TRUE if the nodename is in a valid IPv4 address format, FALSE otherwise.
     */
    public static boolean isIPv4Address(String nodename) {
        return IPV4_PATTERN.matcher(nodename).matches();
    }

    /**
     * Check to see if the specified node name is a valid IPv6 address.
     *
     * @param nodename The input that came in from the config data.
     * @return TRUE if the nodename is in a valid IPv6 address format, FALSE otherwise.
     */
    public static boolean isIPv6Address(String nodename) {
        if (nodename.startsWith("[")) {
            // Drops the first and last character whenever the text starts with '['; the last
            // character is assumed to be ']'.
            nodename = nodename.substring(1, nodename.length() - 1);
        }
        // Three to eight colon-separated groups of 0 to 4 hex digits, so "::" and "::1" match;
        // forms with an embedded dotted IPv4 part do not.
        return IPV6_PATTERN.matcher(nodename).matches();
    }

    /**
     * Get the canonical host name of an IP address.  This method tries to ensure a fully-qualified
     * host name is returned, but it will return the same value as InetAddress#getHostName() if it
     * cannot do that.
     *
     * @param addr A valid IP address.
     * @return The canonical host name of the specified IP address.
     */
    public static String getHostName(InetAddress addr) {
        String result = addr.getCanonicalHostName();
        // An unqualified name or an IPv4 literal means no usable canonical name was found, so the
        // plain host name is used instead; either result is lower-cased.
        if (result.indexOf('.') < 0 || isIPv4Address(result)) {
            result = addr.getHostName();
        }
        return result.toLowerCase();
    }

    /**
     * This converts the specified IPv4 address to a 4 byte array.
     *
     * @param ipAddress An IPv4 address; if the address is invalid, an runtime IllegalArgumentException will be thrown.
     * @return A four byte array.
     */
    public static byte[] convertIPv4(String ipAddress) {
        Matcher m = IPV4_PATTERN.matcher(ipAddress);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not an ip address: " + ipAddress);
        }

        // The pattern takes up to three digits; an octet above 255 is not an address.
        for (int i = 1; i <= 4; i++) {
            if (Short.parseShort(m.group(i)) > 255) {
                throw new IllegalArgumentException("Not an ip address: " + ipAddress);
            }
        }

        // Parsing as short keeps 128 to 255 legal before the byte cast; "255" is stored as -1, and
        // convertIPToString reads it back as 255.
        return new byte[]{(byte) Short.parseShort(m.group(1)), (byte) Short.parseShort(m.group(2)), (byte) Short.parseShort(m.group(3)), (byte) Short.parseShort(m.group(4))};
    }

    /**
     * This converts the specified IPv6 address to a 16 byte array.
     *
     * @param ipAddress A IPv6 address.  This method expects that this address has been validated elsewhere; no sanity checking is done.  If
     * invalid input is received, a NumberFormatException will occur.
     * @return A 16 byte array.
     */
    public static byte[] convertIPv6(String ipAddress) {
        if (ipAddress.startsWith("[")) {
            ipAddress = ipAddress.substring(1, ipAddress.length() - 1);
        }
        String[] tokens = ipAddress.split("\\:");
        byte[] result = new byte[16];
        int resultIndex = 0;
        for (int i = 0; i < tokens.length; ++i) {
            if (tokens[i].length() == 0) {
                // An empty token marks "::", and the remaining tokens are right-aligned at 16 -
                // 2*(tokens.length - i - 1). For "1::2" the tokens are "1", "" and "2", so "2"
                // lands at bytes 14 and 15.
                resultIndex = 18 - (tokens.length - i) * 2;
            } else {
                int value = Integer.parseInt(tokens[i], 16);
                // High byte first, matching network order.
                result[resultIndex++] = (byte) (value >> 8);
                result[resultIndex++] = (byte) (value & 0xff);
            }
        }
        return result;
    }

    /**
     * Put the given address back into human readable format.
     *
     * @param address The address to convert to a string
     * @return A string IP address.  The result is always in IPv4 format in the case of IPv4 and a string in [::1234:4567] notation in the case os IPv6.
     */
    public static String convertIPToString(byte[] address) {
        if (address == null) {
            throw new NullPointerException("address cannot be null");
        }
        if (address.length == 4) {
            StringBuffer result = new StringBuffer(15);
            result.append(byteToUnsigned(address[0]));
            result.append('.');
            result.append(byteToUnsigned(address[1]));
            result.append('.');
            result.append(byteToUnsigned(address[2]));
            result.append('.');
            result.append(byteToUnsigned(address[3]));
            return result.toString();
        } else if (address.length == 16) {
            boolean usedSkip = false;
            // 41 = '[' + 8 groups of 4 hex digits + 7 colons + ']'.
            StringBuffer result = new StringBuffer(41);

            result.append('[');
            for (int i = 0; i < 8; ++i) {
                if (i > 0) {
                    result.append(':');
                }
                int value = (byteToUnsigned(address[i * 2]) << 8) + byteToUnsigned(address[i * 2 + 1]);

                // compress the first run of zero groups (not starting at the last group) into "::"
                if (value == 0 && !usedSkip && i < 7) {
                    usedSkip = true;
                    // This colon plus the separator already appended gives "::".
                    result.append(':');

                    // If i was 0, then must put in an extra ':' to make the result consistent with the other types.
                    if (i == 0) {
                        result.append(':');
                    }

                    // Leaves i on the first non-zero group, which is printed below, and the for
                    // loop then continues after it. All-zero input gives "[::]", and setting only
                    // the last byte gives "[::1]".
                    do {
                        ++i;
                        value = (byteToUnsigned(address[i * 2]) << 8) + byteToUnsigned(address[i * 2 + 1]);
                    } while (value == 0 && i < 7);

                    // If the loop was ended because the last entry was 0, then exit completely.
                    // Otherwise, we ended on a non-zero, so keep going.
                    if (i == 7 && value == 0) {
                        break;
                    }
                }

                // Lower-case hex without leading zeros.
                result.append(Integer.toHexString(value));
            }
            result.append(']');
            return result.toString();
        }

        throw new IllegalArgumentException("Address is not a valid IPv4 or IPv6 address; size is " + address.length);
    }

    /**
     * Convert a signed byte to an unsigned value.  This should rarely be used
     * outside of conversion issues such as this.
     *
     * @param b
     * @return The unsigned value of the byte b.
     */
    private static int byteToUnsigned(byte b) {
        if (b < 0) {
            // Same as b & 0xff: -1 becomes 255.
            return b + 256;
        } else {
            return b;
        }
    }
}
