/*
 * Stand-in for the attendance base module's date formatting for display. The stand-in host keeps
 * no user preferences, so the user's date format is yyyy-MM-dd, in the system (JVM default) time
 * zone.
 */
package kd.wtc.wtbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WTCInteDateUtil {

    private static final String USER_DATE_FORMAT = "yyyy-MM-dd";

    public static String formatDateBySysTzAndUserFmt(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(USER_DATE_FORMAT);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }
}
