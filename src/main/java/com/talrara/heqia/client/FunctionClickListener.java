/*
 * Adapts a Kotlin one-argument function into an Android click listener: each click passes the
 * clicked view to it, and a null result throws.
 */
package com.talrara.heqia.client;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

final class FunctionClickListener implements View.OnClickListener {
    private final Function1 function;

    FunctionClickListener(Function1 function) {
        super();
        this.function = function;
    }

    public final void onClick(View it) {
        Object result = this.function.invoke(it);
        Intrinsics.checkExpressionValueIsNotNull(result, "invoke(...)");
    }
}
