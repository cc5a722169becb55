package com.melnoto.fileutils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Formats are SimpleDateFormat patterns in the device's time zone.
 */
public class QhDateUtils {
    public static String FormatDate(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public static String FormatDate(long millis, String format) {
        return FormatDate(new Date(millis), format);
    }

    /**
     * Message time as "yyyy-MM-dd HH:mm".
     */
    public static String FormatDate(long millis) {
        return FormatDate(millis, "yyyy-MM-dd HH:mm");
    }

    public static String GetCurrentTime(String format) {
        return FormatDate(new Date(), format);
    }

    /**
     * Parses s with format; null when s does not match.
     */
    public static Date GetDateByString(String s, String format) {
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The time the given number of days ago.
     */
    public static String GetHistoryTime(String format, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return FormatDate(calendar.getTime(), format);
    }

    /**
     * The time the given number of hours from now.
     */
    public static String GetTimeAfterHours(String format, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return FormatDate(calendar.getTime(), format);
    }

    /**
     * Seconds as "mm:ss"; minutes go past 59, e.g. 3725 gives "62:05".
     */
    public static String formatTime(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
