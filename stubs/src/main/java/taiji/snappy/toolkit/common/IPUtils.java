/*
 * Stand-in for the host framework's class taiji.snappy.toolkit.common.IPUtils: IPv4 addresses as numbers.
 */
package taiji.snappy.toolkit.common;

public class IPUtils {

    public static long ipToLong(String ip) {
        long number = 0;
        for (String part : ip.trim().split("\\.")) {
            number = number * 256 + Long.parseLong(part);
        }
        return number;
    }

    public static String longToIP(long number) {
        return (number >> 24 & 255) + "." + (number >> 16 & 255) + "." + (number >> 8 & 255) + "." + (number & 255);
    }
}
