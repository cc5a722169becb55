/*
 * Turns a Kotlin function of the clicked view into a click listener; a null result from the
 * function throws inside onClick.
 */
package com.talrara.drawingbase;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

final class HqPenSelectViewOnClickListener implements View.OnClickListener {
    private final Function1 function;

    HqPenSelectViewOnClickListener(Function1 function) {
        this.function = function;
    }

    public final void onClick(View view) {
        Intrinsics.checkExpressionValueIsNotNull(this.function.invoke(view), "invoke(...)");
    }
}
