/*
 * Base record for a chat message, mapped by xUtils annotations onto the chatmessages table. It
 * holds the sender, time, direction, text and file attachment details. Subclasses that name the
 * same table add only display text or in-memory data, so every message kind shares these columns.
 * The user object lives outside the columns. Assigning it through setUser notifies an optional
 * listener, so the listener must be set before the user for it to see the change.
 */
package com.talrara.heqia.msgcenter.classes;

import com.talrara.heqia.base.HqUserBase;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "chatmessages")
public abstract class HqAbsMsg implements Serializable {
    /**
     * Primary key column; an int that is 0 until assigned.
     */
    @Column(name = "Id", isId = true)
    private int Id;

    /**
     * Defaults to the wall-clock milliseconds at object creation, so a new message is stamped
     * without a setTime call.
     */
    @Column(name = "Time")
    private long Time = System.currentTimeMillis();

    @Column(name = "UserName")
    private String UserName = "";

    @Column(name = "Type")
    private String Type = "";

    @Column(name = "Link")
    private String Link = "";

    @Column(name = "FileName")
    private String FileName = "";

    @Column(name = "FileExt")
    private String FileExt = "";

    @Column(name = "IsSendOut")
    private boolean IsSendOut;

    @Column(name = "Content")
    private String Content = "";

    @Column(name = "FileSize")
    private int FileSize;

    @Column(name = "duration")
    private int duration;

    /**
     * The field name differs from its column name, TransStatus, so queries against the table must
     * use the column name.
     */
    @Column(name = "TransStatus")
    private int fileTransferStatus;

    @Column(name = "FilePath")
    private String FilePath = "";  //文件的本地路径

    /**
     * Listener that setUser runs with the newly assigned user. Like User below, it carries no
     * column annotation, so neither maps to a table column.
     */
    private Function1<?super HqUserBase,Unit> OnUserChanged;

    /** 聊天相关成员对象用户对象 */
    private HqUserBase User;

    public final String getContent() {
        return this.Content;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final String getFileExt() {
        return this.FileExt;
    }

    public final String getFileName() {
        return this.FileName;
    }

    public final String getFilePath() {
        return this.FilePath;
    }

    public final int getFileSize() {
        return this.FileSize;
    }

    public final int getFileTransferStatus() {
        return this.fileTransferStatus;
    }

    public final int getId() {
        return this.Id;
    }

    public final boolean getIsSendOut() {
        return this.IsSendOut;
    }

    public final String getLink() {
        return this.Link;
    }

    /**
     * The stored listener accepts any supertype of HqUserBase, and such a listener can take an
     * HqUserBase argument, so the cast to the narrower type only matches how callers invoke it.
     */
    @SuppressWarnings("unchecked")
    public final Function1<HqUserBase,Unit> getOnUserChanged(){
        return (Function1<HqUserBase,Unit>) this.OnUserChanged;
    }

    public final long getTime() {
        return this.Time;
    }

    public final String getType() {
        return this.Type;
    }

    public final HqUserBase getUser() {
        return this.User;
    }

    public final String getUserName() {
        return this.UserName;
    }

    /**
     * Like the other String setters here, this rejects null through the Kotlin runtime check, so
     * fields that start as empty strings stay non-null through their setters.
     */
    public final void setContent(String content) {
        Intrinsics.checkParameterIsNotNull(content, "<set-?>");
        this.Content = content;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    public final void setFileExt(String fileExt) {
        Intrinsics.checkParameterIsNotNull(fileExt, "<set-?>");
        this.FileExt = fileExt;
    }

    public final void setFileName(String fileName) {
        Intrinsics.checkParameterIsNotNull(fileName, "<set-?>");
        this.FileName = fileName;
    }

    public final void setFilePath(String filePath) {
        Intrinsics.checkParameterIsNotNull(filePath, "<set-?>");
        this.FilePath = filePath;
    }

    public final void setFileSize(int fileSize) {
        this.FileSize = fileSize;
    }

    public final void setFileTransferStatus(int fileTransferStatus) {
        this.fileTransferStatus = fileTransferStatus;
    }

    public final void setId(int id) {
        this.Id = id;
    }

    public final void setIsSendOut(boolean isSendOut) {
        this.IsSendOut = isSendOut;
    }

    public final void setLink(String link) {
        Intrinsics.checkParameterIsNotNull(link, "<set-?>");
        this.Link = link;
    }

    public final void setOnUserChanged(Function1<?super HqUserBase,Unit> OnUserChanged){
        this.OnUserChanged=OnUserChanged;
    }

    public final void setTime(long time) {
        this.Time = time;
    }

    public final void setType(String type) {
        Intrinsics.checkParameterIsNotNull(type, "<set-?>");
        this.Type = type;
    }

    /**
     * Assigns first and then notifies, so the listener can read the new user from the message. A
     * null value is stored and passed on as well, and with no listener set only the assignment
     * happens.
     */
    public final void setUser(HqUserBase value) {
        this.User=value;
        if(this.OnUserChanged!=null)
            this.OnUserChanged.invoke(value);
    }

    public final void setUserName(String userName) {
        Intrinsics.checkParameterIsNotNull(userName, "<set-?>");
        this.UserName = userName;
    }
}
