package com.talrara.microclasslive.classes;

import com.melnoto.qhnote.Bean.QhObject;

import g.a.a.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QhLiveClass extends QhObject {
    public String ID;      //课程ID
    public String Name;    //课程名称
    public String Desc;  //课程简介
    public int BackColor;        //课程背景色
    public String CreateTime;  //创建时间
    private Date CreateTimeDate;
    public String Title;   //课程标题
    public String EndTime; //课程结束时间
    private Date EndTimeDate;
    public String GUID;    //课程GUID
    public String Owner; //所有者
    public int Status;        //课程状态（200=正常）
    public String Memo;        //课程简介
    public boolean IsPushMsg; //是否推送消息
    public boolean IsAllowShare; //是否允许别人收藏笔记
    public String StartTime;    //课程开始时间
    private Date StartTimeDate;

    public QhLiveClass() {

    }

    public QhTeacher Teacher;

    public List<String> Attendees = new ArrayList<String>();//参与人员
    public QhMicroClassNetFile FileList[];//课程附件
    public MicroClassServerInfo ServerInfo;//服务器地址信息
    public String PassWord; //课程密码

    public static class MicroClassServerInfo extends QhObject {
        public String Stroke;
        public String Voice;
    }

    /**
     * Reads the layout ToBytes writes: Title, Memo, teacher flag, optional teacher, start, end,
     * Status, BackColor. Any read failure returns null rather than a partly filled class.
     */
    public static QhLiveClass FromStream(ByteArrayInputStream input) {
        {
            QhLiveClass newClass = null;
            try {
                newClass = new QhLiveClass();
                newClass.Title = StreamHelper.readString(input);

                newClass.Memo = StreamHelper.readString(input);

                // The boolean flag says whether teacher bytes follow.
                if (StreamHelper.readBoolean(input)) {
                    newClass.Teacher = QhTeacher.FromStream(input);
                }

                newClass.StartTime = new Date(StreamHelper.readLong(input)).toString();

                newClass.EndTime = new Date(StreamHelper.readLong(input)).toString();

                newClass.Status = StreamHelper.readInt(input);

                newClass.BackColor = StreamHelper.readInt(input);
            } catch (Exception e) {
                newClass = null;
            }
            return newClass;
        }
    }


    /**
     * Field order must stay in step with FromStream.
     */
    public byte[] ToBytes() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        StreamHelper.writeString(output, this.Title);
        StreamHelper.writeString(output, this.Memo);
        // The flag is written even without a teacher, so the reader always finds it.
        StreamHelper.writeBoolean(output, this.Teacher != null);
        if (this.Teacher != null) {
            StreamHelper.writeBytes(output, this.Teacher.ToBytes(""));
        }
        // StartTime must hold a decimal millisecond count or parsing throws. The Date is cached
        // after the first call, so later edits to StartTime are ignored here.
        if (StartTimeDate == null)
            StartTimeDate = new Date(Long.parseLong(StartTime));
        StreamHelper.writeLong(output, StartTimeDate.getTime());

        if (EndTimeDate == null)
            EndTimeDate = new Date(Long.parseLong(EndTime));
        StreamHelper.writeLong(output, EndTimeDate.getTime());

        StreamHelper.writeInt(output, Status);
        StreamHelper.writeInt(output, BackColor);
        return output.toByteArray();
    }

    /**
     * Null files and files with Status "200" are skipped. Each other ID gets a trailing comma,
     * e.g. "a,b,". Returns an empty string when none qualify.
     */
    public String getUnReadableFileIds() {
        StringBuilder ids = new StringBuilder();
        if (this.FileList != null) {
            for (QhMicroClassNetFile fi : this.FileList) {
                if (fi == null || "200".equals(fi.Status))
                    continue;
                ids.append(fi.ID + ",");
            }
        }
        return ids.toString();
    }
}
