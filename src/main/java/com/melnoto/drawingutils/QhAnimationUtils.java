package com.melnoto.drawingutils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class QhAnimationUtils {
    /**
     * Page slide: true slides in from the right, false from the left, over the view's own width.
     */
    public static Animation initAnimation(boolean fromRight) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromRight ? 1.0f : -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300);
        return animation;
    }
}
