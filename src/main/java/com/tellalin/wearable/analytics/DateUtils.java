/*
 * Formats a Date as an ISO 8601 UTC timestamp with millisecond precision in the 24-character shape
 * yyyy-MM-ddTHH:mm:ss.SSSZ. Each field is read from a GMT Gregorian calendar and zero-padded.
 */
package com.tellalin.wearable.analytics;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

final class DateUtils {

    private DateUtils() {}

    private static final TimeZone TIMEZONE_Z = TimeZone.getTimeZone("GMT");

    private static final String GMT_ID = "GMT";

    public static String format(Date date) {

        Calendar c = new GregorianCalendar(TIMEZONE_Z, Locale.US);
        c.setTime(date);

        StringBuilder sb = new StringBuilder(24);
        padInt(sb, c.get(Calendar.YEAR), 4);
        sb.append('-');
        // Calendar.MONTH counts from 0, so 1 is added to get the usual month number.
        padInt(sb, c.get(Calendar.MONTH) + 1, 2);
        sb.append('-');
        padInt(sb, c.get(Calendar.DAY_OF_MONTH), 2);
        sb.append('T');
        padInt(sb, c.get(Calendar.HOUR_OF_DAY), 2);
        sb.append(':');
        padInt(sb, c.get(Calendar.MINUTE), 2);
        sb.append(':');
        padInt(sb, c.get(Calendar.SECOND), 2);
        sb.append('.');
        padInt(sb, c.get(Calendar.MILLISECOND), 3);
        sb.append('Z');
        return sb.toString();
    }

    private static void padInt(StringBuilder buffer, int value, int length) {
        String strValue = Integer.toString(value);
        // Example: padInt(sb, 7, 2) appends "07" and padInt(sb, 45, 3) appends "045"; a value
        // longer than length, such as 123 with length 2, is appended unchanged because the loop
        // runs zero times.
        for (int i = length - strValue.length(); i > 0; i--) {
            buffer.append('0');
        }
        buffer.append(strValue);
    }
}
