/*
 * Shows a one-time style toast when an in-progress class is exactly ten minutes from its end. The
 * current time is formatted with ZodiacUtils and compared as a string against the class end time.
 * Only when that time is still before the end is the gap computed and the count checked. Nothing
 * repeats on its own, so callers must call RemindEndClass on a schedule for the reminder to
 * appear.
 */
package com.talrara.classroom.utils;

import android.content.Context;
import android.widget.Toast;

import com.talrara.classroom.classes.HqBaseClass;
import com.talrara.classroom.classes.HqClassStatus;
import com.zenritec.ZodiacUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

//--------------------------------------------------------------------------
//
//  类：  HqRemindUtils
//
//  说明：提醒功能
//
//--------------------------------------------------------------------------

public final class HqRemindUtils {
    //定义伴生对象
    public static final Companion Companion = new Companion(null);

    public static void RemindEndClass(Context context, HqBaseClass clazz) { Companion.RemindEndClass(context, clazz); }

    //------------------------------------------------------------------------
    //
    //  类：  Companion (HqRemindUtils的伴生类)
    //
    //------------------------------------------------------------------------
    public static final class Companion {
        //构造函数
        private Companion() {
        }

        //编译器生成的构造函数
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * 课程结束的提醒（距下课 10 分钟时提示）
         */
        public final void RemindEndClass(Context context, HqBaseClass clazz) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(clazz, "clazz");
            String currentTime = ZodiacUtils.Companion.formatTime(System.currentTimeMillis(), ZodiacUtils.getDateFormat(), java.util.TimeZone.getDefault());
            // Classes in any other status return without a toast.
            if (Intrinsics.areEqual(clazz.getStatus(), HqClassStatus.InProcess)) {
                String endTime = clazz.getEndTime();
                if (endTime == null) {
                    // A null end time on an in-progress class raises an exception here instead of
                    // being skipped.
                    Intrinsics.throwNpe();
                }
                // This is a plain lexicographic string comparison, so it only orders times
                // correctly when both strings share the same layout.
                if (currentTime.compareTo(endTime) < 0) {
                    StringBuilder builder = new StringBuilder();
                    String endTime1 = clazz.getEndTime();
                    if (endTime1 == null) {
                        Intrinsics.throwNpe();
                    }
                    // Seconds are appended so the end time matches the current time's layout. For
                    // example, an end time of 10:50 becomes 10:50:00.
                    String endTimeString = builder.append(endTime1).append(":00").toString();
                    // The 60000 passed is the number of milliseconds in a minute. For example,
                    // with the end at 10:50:00 and the current time 10:40:00, the gap is 10.
                    long minutesLeft = ZodiacUtils.Companion.getTimeDiff(currentTime, endTimeString, (int) 60000L);
                    // The check needs an exact 10, so a call at 9 or 11 minutes shows nothing.
                    if (minutesLeft == 10L) {
                        Toast.makeText(context, "距离下课还有" + minutesLeft + "分钟", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
