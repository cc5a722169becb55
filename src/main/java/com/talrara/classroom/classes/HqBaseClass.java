/*
 * Holds the shared fields of a class session: identifiers, text details, timing strings, a status,
 * a manager and a teacher, plus an optional callback. Every String field starts as an empty string
 * and its setter rejects null through the Kotlin runtime check, so values written through the
 * setters stay non-null. Manager and Teacher may be null. Assigning the teacher through setTeacher
 * is the one change that notifies a listener, and HqClass and HqLive extend this type with their
 * own fields.
 */
package com.talrara.classroom.classes;

import com.talrara.heqia.base.HqObject;
import com.talrara.heqia.base.HqUserBase;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public class HqBaseClass
  extends HqObject
{
  public int ID;
  private HqUserBase Manager;
  /**
   * Marked transient, so Java serialization, and Gson under its default settings, skip the
   * callback along with the class data.
   */
  private transient Function0<Unit> OnTeacherChanged;
  public HqUserBase Teacher;
  private String Guid = "";
  private String Name = "";
  private String Desc = "";
  /**
   * Public like ID and Teacher, so code can write it directly and bypass the setter's null check.
   */
  public HqClassStatus Status = HqClassStatus.Ready;
  private String ManagerName = "";
  private String TeacherName = "";
  private String BeginTime = "";
  private String EndTime = "";
  private String StartTime = "";
  private String FinishTime = "";
  private String Thumb = "";
  
  public HqBaseClass() {}
  
  public final String getBeginTime()
  {
    return BeginTime;
  }
  
  public final String getDesc()
  {
    return Desc;
  }
  
  public final String getEndTime()
  {
    return EndTime;
  }
  
  public final String getFinishTime()
  {
    return FinishTime;
  }
  
  public final String getGuid()
  {
    return Guid;
  }
  
  public final int getID()
  {
    return ID;
  }
  
  public final HqUserBase getManager()
  {
    return Manager;
  }
  
  public final String getManagerName()
  {
    return ManagerName;
  }
  
  public final String getName()
  {
    return Name;
  }
  
  public final Function0<Unit> getOnTeacherChanged()
  {
    return OnTeacherChanged;
  }
  
  public final String getStartTime()
  {
    return StartTime;
  }
  
  public final HqClassStatus getStatus()
  {
    return Status;
  }
  
  public final HqUserBase getTeacher()
  {
    return Teacher;
  }
  
  public final String getTeacherName()
  {
    return TeacherName;
  }
  
  public final String getThumb()
  {
    return Thumb;
  }
  
  public final void setBeginTime(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    BeginTime = value;
  }
  
  public final void setDesc(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    Desc = value;
  }
  
  public final void setEndTime(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    EndTime = value;
  }
  
  public final void setFinishTime(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    FinishTime = value;
  }
  
  public final void setGuid(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    Guid = value;
  }
  
  public final void setID(int value)
  {
    ID = value;
  }
  
  public final void setManager(HqUserBase manager)
  {
    Manager = manager;
  }
  
  public final void setManagerName(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    ManagerName = value;
  }
  
  public final void setName(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    Name = value;
  }
  
  public final void setOnTeacherChanged(Function0<Unit> listener)
  {
    OnTeacherChanged = listener;
  }
  
  public final void setStartTime(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    StartTime = value;
  }
  
  public final void setStatus(HqClassStatus status)
  {
    Intrinsics.checkParameterIsNotNull(status, "<set-?>");
    Status = status;
  }
  
  /**
   * Stores the teacher first and only then runs OnTeacherChanged, so the listener sees the new
   * value through getTeacher. Null is accepted, and the listener runs even when the same teacher
   * is set again; writing the public Teacher field directly fires nothing.
   */
  public final void setTeacher(HqUserBase teacher)
  {
    Teacher = teacher;
    // Read into a local so the null check and the call act on one and the same reference.
    Function0<Unit> listener = OnTeacherChanged;
    if (listener != null) {
      listener.invoke();
    }
  }
  
  public final void setTeacherName(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    TeacherName = value;
  }
  
  public final void setThumb(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    Thumb = value;
  }
}
