package com.talrara.classroom.classes;

import com.talrara.heqia.base.HqUserBase;

import e.a.g_2;
import e.f.a.a_2;
import e.f.b.f_2;
import e.h_2;

import java.util.ArrayList;
import java.util.Collection;

/**
 * FStudents is created once and is never replaced. Students starts as a second reference to that
 * same list.
 */
public final class HqClass
  extends HqBaseClass
{
  private String CreateTime = "";
  private final ArrayList<HqUserBase> FStudents = new ArrayList<>();
  /**
   * Transient, so Java serialization and Gson's default settings leave the listener out.
   */
  private transient a_2<h_2> OnStudentChanged;
  private int Score;
  private ArrayList<HqUserBase> Students = FStudents;
  private String StudentName = "";
  
  public HqClass() {}
  
  /**
   * An empty array skips g_2.a but still fires OnStudentChanged. The listener runs only after
   * FStudents has been passed to g_2.a.
   */
  public final void AddStudents(HqUserBase[] students)
  {
    f_2.b(students, "students");
    if (students.length > 0) {
      g_2.a((Collection) FStudents, (Object[]) students);
    }
    a_2<h_2> listener = OnStudentChanged;
    if (listener != null) {
      listener.invoke();
    }
  }
  
  public final String getCreateTime()
  {
    return CreateTime;
  }
  
  public final a_2<h_2> getOnStudentChanged()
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
  
  /**
   * This returns FStudents itself, so changes made through it change this object's list.
   */
  public final ArrayList<HqUserBase> getStudents()
  {
    return FStudents;
  }
  
  public final void setCreateTime(String value)
  {
    f_2.b(value, "<set-?>");
    CreateTime = value;
  }
  
  public final void setOnStudentChanged(a_2<h_2> listener)
  {
    OnStudentChanged = listener;
  }
  
  public final void setScore(int value)
  {
    Score = value;
  }
  
  public final void setStudentName(String value)
  {
    f_2.b(value, "<set-?>");
    StudentName = value;
  }
  
  public final void setStudents(ArrayList<HqUserBase> list)
  {
    f_2.b(list, "<set-?>");
    Students = list;
  }
}
