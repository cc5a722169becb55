package com.bumptech.glide.module;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Glide;

/**
 * Two overloads named a, told apart only by the second argument's type.
 */
public abstract interface a_2
{
  public abstract void a(Context paramContext, GlideBuilder paramGlideBuilder);
  
  public abstract void a(Context paramContext, Glide paramGlide);
}
