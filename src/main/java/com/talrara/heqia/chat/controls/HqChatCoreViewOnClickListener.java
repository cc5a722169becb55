package com.talrara.heqia.chat.controls;

import android.view.View;

import e.f.a.b_2;
import e.f.b.f_2;

/**
 * Forwards each click, together with the clicked view, to the function held here.
 */
final class HqChatCoreViewOnClickListener implements View.OnClickListener {
    private final b_2 function;

    HqChatCoreViewOnClickListener(b_2 function) {
        this.function = function;
    }

    public final void onClick(View view) {
        f_2.a(function.invoke(view), "invoke(...)");
    }
}
