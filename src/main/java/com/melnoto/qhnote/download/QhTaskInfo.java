/*
 * Mutable record for one download or upload task. It holds the task id, user, UId, type, URL,
 * local file name, optional request headers, total and done byte counts, status, result text and
 * creation time. The download thread reads the URL, headers and file name and updates the byte
 * counts. The base task sets the status and result and saves the record after each event. The
 * constructor zeroes both sizes and stamps the creation time, so a new task starts at 0 of 0
 * bytes.
 */
package com.melnoto.qhnote.download;

import com.melnoto.fileutils.QhDateUtils;

import java.util.HashMap;
import java.util.Map;

public class QhTaskInfo {
    public enum QhTaskType {Download,Upload}

    private long FFileSize = 0L;
    private long FDoneSize = 0L;
    private String FUser = null;
    private String FUId = null;
    private QhTaskStatus FStatus = QhTaskStatus.Idle;
    private QhTaskType FTaskType = QhTaskType.Download;
    /**
     * Stays null until the first putHeader; readers such as the download thread check for null
     * first.
     */
    private Map<String,String> FHeaders = null;

    private String FResult = null;

    private String FCreateTime="";

    private String FUrl;
    private String FFileName;
    private String FTaskID;

    public String getUrl() {
        return FUrl;
    }

    public String getFileName() {
        return FFileName;
    }

    /**
     * Lower-cases the name and keeps everything before the last dot, e.g. "Dir/Report.PDF" gives
     * "dir/report"; returns null when there is no dot or no name. The dot is searched over the
     * whole path, so a dot in a directory name counts.
     */
    public String getFileNameWithoutExt() {
        String nameWithoutExt = null;
        if (FFileName != null) {
            nameWithoutExt = FFileName.toLowerCase();
            if(nameWithoutExt.contains(".")) {
                nameWithoutExt = nameWithoutExt.substring(0, nameWithoutExt.lastIndexOf("."));
            }
			else
			{
				nameWithoutExt = null;
			}
        }
        return nameWithoutExt;
    }

    /**
     * Lower-cased suffix from the last dot, including the dot, e.g. "Report.PDF" gives ".pdf";
     * null when there is no dot.
     */
    public String getType() {
        String fileType = null;
        if (FFileName != null) {
            fileType = FFileName.toLowerCase();
            if(fileType.contains(".")) {
                fileType = fileType.substring(fileType.lastIndexOf("."), fileType.length());
            }
			else
			{
				fileType = null;
			}
        }
        return fileType;
    }

    public String getTaskID() {
        return FTaskID;
    }

    public void setFFileName(String nFileName) {
        FFileName = nFileName;
    }

    public long getFileSize() {
        return FFileSize;
    }

    public long getDoneSize() {
        return FDoneSize;
    }

    /**
     * Whole percent, truncated: 1500 of 4000 gives 150000/4000 = 37. A zero size returns 0 instead
     * of dividing, and the long multiplication keeps large byte counts from overflowing.
     */
    public int getProgress() {
        if (FFileSize == 0)
            return 0;
        return (int)((FDoneSize*100)/FFileSize);
    }

    public QhTaskStatus getStatus() {
        return FStatus;
    }

    public Map<String,String> getHeaders() {
        return FHeaders;
    }

    public String getUser() {
        return FUser;
    }

    public String getUId() {
        return FUId;
    }

    public QhTaskType GetTaskType() {
        return FTaskType;
    }


    public String getResult() {
        return FResult;
    }

    public String getCreateTime()
    {
        // A null passed to setCreateTime is read back as "".
        if(FCreateTime == null)
        {
            FCreateTime = "";
        }
        return FCreateTime;
    }

    public void setFileSize(long fileSize) {
        FFileSize = fileSize;
    }

    public void setDoneSize(long doneSize) {
        FDoneSize = doneSize;
    }

    public void setStatus(QhTaskStatus status) {
        FStatus = status;
    }

    public void putHeader(String key,String value) {
        // The map is created lazily; putting an existing key replaces its value.
        if(FHeaders == null)
        {
            FHeaders = new HashMap<String,String>();
        }
        FHeaders.put(key, value);
    }


    public void setResult(String result) {
        FResult = result;
    }

    public void setCreateTime(String createTime)
    {
        FCreateTime = createTime;
    }


	public  QhTaskInfo(String UId,String taskID,String user,QhTaskType taskType,String url,String fileName)
	{
        FUser = user;
        FUId = UId;
        FTaskType = taskType;
        FUrl = url;
        setFFileName(fileName);
        FDoneSize = 0;
        FFileSize = 0;
        FTaskID = taskID;
        FCreateTime = QhDateUtils.GetCurrentTime("yyyy-MM-dd HH:mm:ss");
    }

    public void setFTaskID(String taskId) {
        FTaskID = taskId;
    }
}
