/*
 * Hit-tests a touch event against a view, using screen coordinates for both.
 */
package com.melnoto.verifyutils;

import android.view.MotionEvent;
import android.view.View;

public class QhTouchUtils {
    /**
     * Whether the touch lies on the view's area on screen.
     */
    public static boolean IsTouchView(MotionEvent ev, View view) {
        if (ev == null || view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        // Edges count as inside, so a view 100 wide at screen x 20 accepts x from 20 through 120.
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }
}
