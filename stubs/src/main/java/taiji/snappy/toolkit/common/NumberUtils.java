/*
 * Stand-in for the host framework's class taiji.snappy.toolkit.common.NumberUtils.
 */
package taiji.snappy.toolkit.common;

import java.text.DecimalFormat;

public class NumberUtils {

    public static String format(long number, String pattern) {
        return new DecimalFormat(pattern).format(number);
    }

    public static String format(double number, String pattern) {
        return new DecimalFormat(pattern).format(number);
    }
}
