/*
 * Stores one page's note lines for a class and tutor file as a row of the xUtils table
 * hqclasspagelines, with columId as its id column. The lines are kept as a JSON string, written
 * from a list by Gson in setLines and read back into QhNoteLine objects by getLineList.
 */
package com.talrara.classroom.classes;

import com.talrara.heqia.base.HqObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnoto.qhnote.Bean.QhNoteLine;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name="hqclasspagelines")
public final class HqClassPageLines
  extends HqObject
{
  @Column(name="classguid")
  private String ClassGuid = "";
  /**
   * Has no default, so it is null until set; setLines(String) stores any string, null included, as
   * given.
   */
  @Column(name="lines")
  private String Lines;
  @Column(name="pageIndex")
  private int PageIndex;
  @Column(name="tutorfileid")
  private int TutorFileId;
  @Column(isId=true, name="columid")
  private int columId;
  
  public HqClassPageLines() {}
  
  public final String getClassGuid()
  {
    return ClassGuid;
  }
  
  public final int getColumId()
  {
    return columId;
  }
  
  public final String getLines()
  {
    return Lines;
  }
  
  // Parses the stored JSON back into note lines
  public final List<QhNoteLine> getLineList()
  {
    // The anonymous TypeToken subclass keeps the generic element type, so Gson builds QhNoteLine
    // objects rather than maps; a null Lines makes Gson return null.
    Type lineListType = new TypeToken<ArrayList<QhNoteLine>>() {}.getType();
    return (List)new Gson().fromJson(Lines, lineListType);
  }
  
  public final int getPageIndex()
  {
    return PageIndex;
  }
  
  public final int getTutorFileId()
  {
    return TutorFileId;
  }
  
  public final void setClassGuid(String value)
  {
    Intrinsics.checkParameterIsNotNull(value, "<set-?>");
    ClassGuid = value;
  }
  
  public final void setLines(String value)
  {
    Lines = value;
  }
  
  /**
   * A null list leaves the stored JSON unchanged instead of clearing it.
   */
  public final void setLines(List<? extends QhNoteLine> lines)
  {
    if (lines != null) {
      Lines = new Gson().toJson(lines);
    }
  }
  
  public final void setPageIndex(int value)
  {
    PageIndex = value;
  }
  
  public final void setTutorFileId(int value)
  {
    TutorFileId = value;
  }
}
