package com.talrara.classroom.admin;

import android.view.View;

import e.f.a.b_2;
import e.f.b.f_2;

// Adapts a Kotlin function to View.OnClickListener
final class HqClassBuildUserFragmentKt$sam$OnClickListener$48924ca0
  implements View.OnClickListener
{
  private final b_2 function;
  
  /**
   * The function is kept for the adapter's lifetime and called once per click with the clicked
   * view.
   */
  HqClassBuildUserFragmentKt$sam$OnClickListener$48924ca0(b_2 function)
  {
    this.function = function;
  }
  
  public final void onClick(View view)
  {
    // The function's result goes to f_2.a together with the label "invoke(...)".
    f_2.a(function.invoke(view), "invoke(...)");
  }
}
