package com.talrara.classroom.classes;

import com.talrara.heqia.base.HqUserBase;

import e.f.a.a_2;
import e.f.b.f_2;
import e.h_2;

/**
 * Score and name for one student. The listener here is not marked transient.
 */
public final class HqClassScore
{
  private a_2<h_2> OnStudentChanged;
  private int Score;
  private HqUserBase Student;
  private String StudentName = "";
  
  public HqClassScore() {}
  
  public final a_2<h_2> getOnStudentChanged()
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
  
  public final void setOnStudentChanged(a_2<h_2> listener)
  {
    OnStudentChanged = listener;
  }
  
  public final void setScore(int value)
  {
    Score = value;
  }
  
  /**
   * The student is stored before the listener runs, and the listener fires on every call,
   * including for null.
   */
  public final void setStudent(HqUserBase student)
  {
    Student = student;
    a_2<h_2> listener = OnStudentChanged;
    if (listener != null) {
      listener.invoke();
    }
  }
  
  public final void setStudentName(String value)
  {
    f_2.b(value, "<set-?>");
    StudentName = value;
  }
}
