/*
 * Wraps a Kotlin function as an Android click listener: every click hands the clicked view to it,
 * and a null return throws.
 */
package com.talrara.heqia.client.fragments;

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
