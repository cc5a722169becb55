package com.talrara.heqia.client;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import kotlin.jvm.internal.Intrinsics;

/**
 * A ViewPager whose pages cannot be changed by swiping, so pages change only from code.
 */
public class HqNoScrollViewPager extends ViewPager {
    public HqNoScrollViewPager(Context context) {
        // The one-argument form passes null attributes to the two-argument constructor.
        this(context, (AttributeSet) null);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public HqNoScrollViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    // Consumes every touch event so the pager cannot be swiped.
    public boolean onTouchEvent(MotionEvent ev) {
        // Rejects a null event before consuming it.
        Intrinsics.checkParameterIsNotNull(ev, "ev");
        return true;
    }

    // Never intercepts touches, so children keep them and the pager is not dragged.
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
