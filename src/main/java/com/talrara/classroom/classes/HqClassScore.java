/*
 * Pairs a student with a score and a student-name string, and notifies an optional callback when
 * the student changes.
 */
package com.talrara.classroom.classes;

import com.talrara.heqia.base.HqUserBase;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class HqClassScore
{
  /**
   * Unlike the listener fields in HqBaseClass and HqClass, this one is not marked transient.
   */
  private Function0<Unit> OnStudentChanged;
  private int Score;
  private HqUserBase Student;
  private String StudentName = "";
  
  public HqClassScore() {}
  
  public final Function0<Unit> getOnStudentChanged()
  {
    return OnStudentChanged;
  }
  
  public final int getScore()
  {
    return Score;
  }
  
  public final HqUserBase getStudent()
  {
    return Student;
  }
  
  public final String getStudentName()
  {
    return StudentName;
  }
  
  public final void setOnStudentChanged(Function0<Unit> listener)
  {
    OnStudentChanged = listener;
  }
  
  public final void setScore(int value)
  {
    Score = value;
  }
  
  /**
   * Assigns before running the listener so it reads the new student; null is accepted, and setting
   * the same student again still fires it.
   */
  public final void setStudent(HqUserBase student)
  {
    Student = student;
    Function0<Unit> listener = OnStudentChanged;
    if (listener != null) {
      listener.invoke();
    }
  }
  
  public final void setStudentName(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    StudentName = value;
  }
}
