/*
 * Extends the base class record with a student roster, a score, a creation time and a student-name
 * string. The roster lives in the final list FStudents, which getStudents returns and AddStudents
 * appends to, while setStudents copies a given list into it. Only AddStudents notifies
 * OnStudentChanged.
 */
package com.talrara.classroom.classes;

import com.talrara.heqia.base.HqUserBase;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collection;

public final class HqClass
  extends HqBaseClass
{
  private String CreateTime = "";
  private final ArrayList<HqUserBase> FStudents = new ArrayList<>();
  private transient Function0<Unit> OnStudentChanged;
  private int Score;
  /**
   * Starts as the same object as FStudents; setStudents rebinds it to the caller's list, while
   * getStudents keeps returning FStudents.
   */
  private ArrayList<HqUserBase> Students = FStudents;
  private String StudentName = "";
  
  public HqClass() {}
  
  /**
   * An empty array skips CollectionsKt.addAll but still fires OnStudentChanged. The listener runs only after
   * FStudents has been passed to CollectionsKt.addAll.
   */
  public final void AddStudents(HqUserBase[] students)
  {
    Intrinsics.checkParameterIsNotNull(students, "students");
    if (students.length > 0) {
      CollectionsKt.addAll((Collection) FStudents, (Object[]) students);
    }
    Function0<Unit> listener = OnStudentChanged;
    if (listener != null) {
      listener.invoke();
    }
  }
  
  public final String getCreateTime()
  {
    return CreateTime;
  }
  
  public final Function0<Unit> getOnStudentChanged()
  {
    return OnStudentChanged;
  }
  
  public final int getScore()
  {
    return Score;
  }
  
  public final String getStudentName()
  {
    return StudentName;
  }
  
  public final ArrayList<HqUserBase> getStudents()
  {
    return FStudents;
  }
  
  public final void setCreateTime(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    CreateTime = value;
  }
  
  public final void setOnStudentChanged(Function0<Unit> listener)
  {
    OnStudentChanged = listener;
  }
  
  public final void setScore(int value)
  {
    Score = value;
  }
  
  public final void setStudentName(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    StudentName = value;
  }
  
  /**
   * Fires no listener. For example, passing a list of three users clears FStudents and fills it
   * with those three references, so later edits to the passed list do not reach FStudents.
   */
  public final void setStudents(ArrayList<HqUserBase> list)
  {
    Intrinsics.checkParameterIsNotNull(list, "<set-?>");
    Students = list;
    // Skipping the same list matters: clearing FStudents and then adding from itself would leave
    // the roster empty.
    if (list != FStudents) {
      FStudents.clear();
      FStudents.addAll(list);
    }
  }
}
