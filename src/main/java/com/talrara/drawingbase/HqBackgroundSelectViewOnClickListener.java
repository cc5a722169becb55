package com.talrara.drawingbase;

import android.view.View;

import e.f.a.b_2;
import e.f.b.f_2;

/**
 * Forwards each click to the wrapped function, passing the clicked view.
 */
final class HqBackgroundSelectViewOnClickListener implements View.OnClickListener {
    private final b_2 function;

    HqBackgroundSelectViewOnClickListener(b_2 function) {
        this.function = function;
    }

    public final void onClick(View view) {
        f_2.a(this.function.invoke(view), "invoke(...)");
    }
}
