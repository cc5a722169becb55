package com.melnoto.qhnote.Control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.PopupWindow;

/**
 * Plain PopupWindow; both constructors only forward to it.
 */
public class QhSimpleItemDialog extends PopupWindow {
    public QhSimpleItemDialog(Context context) {
        this(context, null);
    }

    public QhSimpleItemDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
