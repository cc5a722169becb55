package com.talrara.classroom.classes;

import e.f.b.f_2;

/**
 * Same shape as HqCoachRoom. StrokePort is 0 until set, and any int is accepted.
 */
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
    f_2.b(value, "<set-?>");
    StrokeUrl = value;
  }
}
