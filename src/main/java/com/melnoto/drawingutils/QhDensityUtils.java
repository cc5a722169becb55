package com.melnoto.drawingutils;

import android.content.Context;

public class QhDensityUtils {
    /**
     * Converts dp to whole pixels, rounded to the nearest; e.g. 8 dp at density 2.0 gives 16.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
