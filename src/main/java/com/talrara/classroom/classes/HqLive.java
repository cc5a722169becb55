/*
 * Extends the base class record with an added-time string and a user limit that starts at 30.
 */
package com.talrara.classroom.classes;

import kotlin.jvm.internal.Intrinsics;

public final class HqLive
  extends HqBaseClass
{
  private String AddTime = "";
  private int MaxUsers = 30;
  
  public HqLive() {}
  
  public final String getAddTime()
  {
    return AddTime;
  }
  
  public final int getMaxUsers()
  {
    return MaxUsers;
  }
  
  public final void setAddTime(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    AddTime = value;
  }
  
  /**
   * Has no range check, so zero or negative limits are stored as given.
   */
  public final void setMaxUsers(int value)
  {
    MaxUsers = value;
  }
}
