// Stand-in for the treasury library's other date helpers.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TcDateUtils {
    public static Date getCurrentDate() {
        return DateUtils.getCurrentDate();
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    public static Date getNextDay(Date date, int days) {
        return DateUtils.getNextDay(date, days);
    }

    public static Date getNextMonth(Date date, int months) {
        return DateUtils.getNextMonth(date, months);
    }

    public static Date getNextYear(Date date, int years) {
        return DateUtils.getNextYear(date, years);
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
