package com.melnoto.drawingutils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melnoto.verifyutils.QhTouchUtils;

/**
 * SetTitleBarColor, isFastClick and AlertDialog come from the qhnote copy; this adds the keyboard
 * helper.
 */
public class QhUIUtils extends com.melnoto.qhnote.Control.QhUIUtils {
    /**
     * Hides the soft keyboard when a touch lands outside the focused text field. Touches inside it,
     * or with no text field focused, leave the keyboard as it is.
     */
    public static void HideKeyboard(MotionEvent ev, View focus, Activity activity) {
        if (ev == null || !(focus instanceof EditText) || QhTouchUtils.IsTouchView(ev, focus)) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
