package com.talrara.classroom.classes;

import e.f.b.f_2;

/**
 * StrokePort is 0 until set, and setStrokePort takes any int without a range check.
 */
public final class HqCoachRoom
{
  private int StrokePort;
  private String StrokeUrl = "";
  
  public HqCoachRoom() {}
  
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
