/*
 * Bundles a list of tutor files with the room connection details held in an HqCoachRoom.
 */
package com.talrara.classroom.classes;

import com.talrara.microclasslive.controls.HqTutorFile;

import java.util.List;

public final class HqCoachParams
{
  private List<? extends HqTutorFile> Files;
  private HqCoachRoom Room;
  
  public HqCoachParams() {}
  
  /**
   * Casts rather than copies, so callers get the stored list itself, or null before setFiles runs.
   */
  public final List<HqTutorFile> getFiles()
  {
    return (List)Files;
  }
  
  public final HqCoachRoom getRoom()
  {
    return Room;
  }
  
  public final void setFiles(List<? extends HqTutorFile> files)
  {
    Files = files;
  }
  
  public final void setRoom(HqCoachRoom room)
  {
    Room = room;
  }
}
