package com.melnoto.qhnote.Bean;

/**
 * 网络笔记本
 */
public class QhNetFile extends QhObject {

    /** 笔记本id */
    public int ID;

    /** 状态 */
    public int Status = -1;

    /** 所有者 */
    public String Owner;

    /** 名称 */
    public String Name;

    /** 时间 */
    public String Time;

    /** 地址 */
    public String Url;

    /** 笔记本fileid */
    public String FileId;

    /** 分页 */
    public QhNetFilePage[] Pages;

    /** 会议id */
    public int MeetingId;

    /** 会议科目id */
    public int SubjectId;
}
