/*
 * Stand-in for the host framework's class taiji.snappy.toolkit.common.DateUtils.
 */
package taiji.snappy.toolkit.common;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date addYear(Date date, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }
}
