/*
 * Adapts a two-argument function into a dialog click listener: each click passes the dialog and
 * the boxed button index to the function, and a null return from it throws.
 */
package com.talrara.heqia.ui.activity;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

final class HqAppRunActivityOnClickListener implements DialogInterface.OnClickListener {
    private final Function2 function;

    HqAppRunActivityOnClickListener(Function2 function) {
        this.function = function;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        Intrinsics.checkExpressionValueIsNotNull(this.function.invoke(di, Integer.valueOf(i)), "invoke(...)");
    }
}
