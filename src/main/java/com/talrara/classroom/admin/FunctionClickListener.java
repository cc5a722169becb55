package com.talrara.classroom.admin;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Adapts a Kotlin function to View.OnClickListener
final class FunctionClickListener
  implements View.OnClickListener
{
  private final Function1 function;
  
  /**
   * The function is kept for the adapter's lifetime and called once per click with the clicked
   * view.
   */
  FunctionClickListener(Function1 function)
  {
    this.function = function;
  }
  
  public final void onClick(View view)
  {
    // The function's result goes to Intrinsics.checkExpressionValueIsNotNull together with the label "invoke(...)".
    Intrinsics.checkExpressionValueIsNotNull(function.invoke(view), "invoke(...)");
  }
}
