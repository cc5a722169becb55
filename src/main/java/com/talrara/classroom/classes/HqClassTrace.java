/*
 * Records one trace entry for a class: a numeric status, a user, a date, a message and whether the
 * user is a teacher, with GetStatusDesc turning the status into a display label.
 */
package com.talrara.classroom.classes;

import kotlin.jvm.internal.Intrinsics;

public final class HqClassTrace
{
  private int Status;
  private String User = "";
  private String Date = "";
  private String Message = "";
  private boolean IsTeacher = true;
  
  public HqClassTrace() {}
  
  /**
   * Codes 0 to 3 each map to a fixed Chinese label, and any other code gives an empty string. A
   * new trace has Status 0, so it reports the label for code 0.
   */
  public final String GetStatusDesc()
  {
    switch (Status)
    {
    default: 
      return "";
    case 0: 
      return "进入";
    case 1: 
      return "退出";
    case 2: 
      return "开始";
    case 3: 
      return "结束";
    }
  }
  
  public final String getDate()
  {
    return Date;
  }
  
  public final boolean getIsTeacher()
  {
    return IsTeacher;
  }
  
  public final String getMessage()
  {
    return Message;
  }
  
  public final int getStatus()
  {
    return Status;
  }
  
  public final String getUser()
  {
    return User;
  }
  
  public final void setDate(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    Date = value;
  }
  
  public final void setIsTeacher(boolean value)
  {
    IsTeacher = value;
  }
  
  public final void setMessage(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    Message = value;
  }
  
  public final void setStatus(int value)
  {
    Status = value;
  }
  
  public final void setUser(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    User = value;
  }
}
