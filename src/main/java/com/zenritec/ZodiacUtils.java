/*
 * Holds a shared yyyy-MM-dd HH:mm:ss SimpleDateFormat and fixed tables of animal names, zodiac
 * start days and zodiac names, plus the TimeFormatter exposed as Companion. TimeFormatter parses
 * date strings to epoch milliseconds and returns the absolute gap between two times divided by a
 * unit. It renders milliseconds as today or yesterday with hour and minute, or as a plain date for
 * anything older. The two $default methods fill in omitted arguments selected by a bitmask before
 * calling the full methods, and the Intrinsics checks throw at once when a required argument is
 * null.
 */
package com.zenritec;

import android.annotation.SuppressLint;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 星座工具类
 */

public final class ZodiacUtils {

    /**
     * The single TimeFormatter instance, built through the marker constructor because the
     * no-argument constructor is private.
     */
    public static final TimeFormatter Companion = new TimeFormatter((DefaultConstructorMarker)null);
    @SuppressLint({"SimpleDateFormat"})
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final String[] animalNames = new String[]{"猴", "鸡", "狗", "猪", "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊"};
    private static final int[] zodiacStartDays = new int[]{20, 19, 21, 21, 21, 22, 23, 23, 23, 24, 23, 22};  // 星座开头日期
    private static final String[] zodiacNames = new String[]{"水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "魔羯座"};


    public static final SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public static final class TimeFormatter {

        private TimeFormatter() {
        }

        /**
         * ratio is widened to long before dividing; a ratio of 0 throws ArithmeticException.
         */
        private final long divide(long time, int ratio) {
            return time / ((long)ratio);
        }

        private final SimpleDateFormat getDateFormat() {
            return ZodiacUtils.getDateFormat();
        }

        /**
         * Local midnight in the default time zone; e.g. called at 15:42 it returns today at
         * 00:00:00.000.
         */
        private final long getTodayStartMillis() {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Intrinsics.checkExpressionValueIsNotNull(cal, "cal");
            return cal.getTimeInMillis();
        }

        /**
         * 获取两个时间差的绝对值（毫秒）除以secondSize的结果
         */
        public final long getTimeDiff(String time1, String time2, int secondSize) {
            Intrinsics.checkParameterIsNotNull(time1, "time1");
            Intrinsics.checkParameterIsNotNull(time2, "time2");
            return this.getTimeDiff(time1, time2, (DateFormat)this.getDateFormat(), secondSize);
        }

        public final long getTimeDiff(String time1, String time2, DateFormat format, int secondSize) {
            Intrinsics.checkParameterIsNotNull(time1, "time1");
            Intrinsics.checkParameterIsNotNull(time2, "time2");
            Intrinsics.checkParameterIsNotNull(format, "format");
            // If a string fails to parse, parseTime returns -1 and the gap is computed from that
            // value.
            long diff = Math.abs(this.parseTime(time1, format) - this.parseTime(time2, format));
            return this.divide(diff, secondSize);
        }

        /**
         * Returns epoch milliseconds, or -1 after logging a ParseException.
         */
        public final long parseTime(String time, DateFormat format) {
            long millis;
            Intrinsics.checkParameterIsNotNull(time, "time");
            Intrinsics.checkParameterIsNotNull(format, "format");
            try {
                Date date = format.parse(time);
                Intrinsics.checkExpressionValueIsNotNull(date, "format.parse(time)");
                millis = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                millis = -1L;
            }

            return millis;
        }

        public final String formatRelativeTime(long timeMillis) {
            Object result;
            // Three buckets: at or after today's midnight gives 今天 plus %tR (24-hour HH:mm);
            // within the 86,400,000 ms before that gives 昨天 plus HH:mm; anything older gives %tF,
            // a yyyy-MM-dd date.
            long todayStartMillis = this.getTodayStartMillis();
            if (timeMillis >= todayStartMillis) {
                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                // The copied array just passes the single boxed time value to String.format.
                Object[] temArray = new Object[] {timeMillis};
                String format = String.format("今天%tR", Arrays.copyOf(temArray, temArray.length));
                Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
                result = format;
            }else if(timeMillis >= todayStartMillis - 86400000L){
                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                Object[] temArray = new Object[] {timeMillis};
                String format = String.format("昨天%tR", Arrays.copyOf(temArray, temArray.length));
                Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
                result = format;
            }else{
                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                Object[] temArray = new Object[] {timeMillis};
                String format = String.format("%tF", Arrays.copyOf(temArray, temArray.length));
                Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
                result = format;
            }


            return (String)result;
        }

        /**
         * Sets the zone on the given format itself, so a format passed in keeps that zone after
         * the call.
         */
        public final String formatTime(long millis, DateFormat format, TimeZone timeZone) {
            Intrinsics.checkParameterIsNotNull(format, "format");
            format.setTimeZone(timeZone);
            Date date = new Date(millis);
            String formatted = format.format(date);
            Intrinsics.checkExpressionValueIsNotNull(formatted, "format.format(Date(millis))");
            return formatted;
        }

        /**
         * Bit 2 means format was omitted and is replaced by a clone of the shared format; bit 4
         * means timeZone was omitted and becomes the default zone. E.g. mask 6 replaces both;
         * millis is always taken as given.
         */
        public static String formatTime$default(TimeFormatter formatter, long millis, DateFormat format, TimeZone timeZone, int mask, Object unused) {
            if((mask & 2) != 0) {
                format = (DateFormat)formatter.getDateFormat().clone();
            }
            if((mask & 4) != 0) {
                timeZone = TimeZone.getDefault();
            }

            return formatter.formatTime(millis, format, timeZone);
        }

        /**
         * An unparsable string becomes -1, which falls into the oldest bucket and is shown as a
         * date.
         */
        public final String formatTimeString(String time, DateFormat format) {
            Intrinsics.checkParameterIsNotNull(time, "time");
            Intrinsics.checkParameterIsNotNull(format, "format");
            return this.formatRelativeTime(this.parseTime(time, format));
        }

        /**
         * Bit 2 substitutes the shared format itself, uncloned; formatTimeString does not change
         * its time zone.
         */
        public static String formatTimeString$default(TimeFormatter formatter, String time, DateFormat format, int mask, Object unused) {
            if((mask & 2) != 0) {
                format = (DateFormat)formatter.getDateFormat();
            }

            return formatter.formatTimeString(time, format);
        }

        /**
         * Lets the outer class create Companion; the marker argument is ignored.
         */
        public TimeFormatter(DefaultConstructorMarker marker) {
            this();
        }
    }
}
