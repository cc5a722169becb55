/*
 * Adapts a Kotlin one-argument function to a View click listener: each click passes the clicked
 * view to the function, and a null result from the function throws.
 */
package com.talrara.heqia.chat.controls;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

final class HqChatCoreViewOnClickListener implements View.OnClickListener {
    private final Function1 function;

    HqChatCoreViewOnClickListener(Function1 function) {
        this.function = function;
    }

    public final void onClick(View view) {
        Intrinsics.checkExpressionValueIsNotNull(function.invoke(view), "invoke(...)");
    }
}
