package com.bumptech.glide.module;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.e_2;

/**
 * Two overloads named a, told apart only by the second argument's type.
 */
public abstract interface a_2
{
  public abstract void a(Context paramContext, GlideBuilder paramGlideBuilder);
  
  public abstract void a(Context paramContext, e_2 paramGlide);
}
