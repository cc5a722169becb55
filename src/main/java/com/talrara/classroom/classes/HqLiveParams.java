/*
 * Bundles a tutor file list with the server details held in an HqLiveRoom, in the same shape as
 * HqCoachParams.
 */
package com.talrara.classroom.classes;

import com.talrara.microclasslive.controls.HqTutorFile;

import java.util.List;

public final class HqLiveParams
{
  private List<? extends HqTutorFile> FileList;
  private HqLiveRoom ServerInfo;
  
  public HqLiveParams() {}
  
  /**
   * Returns the stored list through a cast, not a copy, and null before setFileList runs.
   */
  public final List<HqTutorFile> getFileList()
  {
    return (List)FileList;
  }
  
  public final HqLiveRoom getServerInfo()
  {
    return ServerInfo;
  }
  
  public final void setFileList(List<? extends HqTutorFile> fileList)
  {
    FileList = fileList;
  }
  
  public final void setServerInfo(HqLiveRoom serverInfo)
  {
    ServerInfo = serverInfo;
  }
}
