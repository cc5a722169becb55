/*
 * Holds a stroke URL and port for a live room; a new instance has an empty URL and port 0, and
 * setStrokeUrl rejects a null URL.
 */
package com.talrara.classroom.classes;

import kotlin.jvm.internal.Intrinsics;

public final class HqLiveRoom
{
  private int StrokePort;
  private String StrokeUrl = "";
  
  public HqLiveRoom() {}
  
  public final int getStrokePort()
  {
    return StrokePort;
  }
  
  public final String getStrokeUrl()
  {
    return StrokeUrl;
  }
  
  public final void setStrokePort(int value)
  {
    StrokePort = value;
  }
  
  public final void setStrokeUrl(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    StrokeUrl = value;
  }
}
