/*
 * Plain serializable bean for one chat message, covering text, file transfer progress and app
 * message details, with no persistence mapping. Only isGroup derives anything: it reads the
 * session string, so session must be set before isGroup is called. File size is held as a string
 * here, while the transfer and save flags are ints that default to 0.
 */
package com.talrara.heqia.msgcenter.qhtalk.bean;

import java.io.Serializable;

public class ChatMsg implements Serializable{
	//消息id
	private long msgId;
	//消息文本内容
	private String message;
	//消息类型，取值见MediaType
	private String type;
	//消息时间
	private String date;
	//是发送还是接收的消息
	private int isComing;
	//消息所属的会话
	private String session;
	//消息接收方
	private String owner;
	private String name;
	//是否已读
	private String isReaded;
	//消息发送人
	private String fromUser;
	//文件本地路径
	private String fileLocal;
	//文件网络路径
	private String fileNet;
	//文件扩展名
    private String fileExtension;
	//文件大小
	private String fileSize;
	private int fileTransferStatus=0;//文件传输状态
	private int fileSavedToNet=0;//文件是否已经保存到网络地址
	//应用消息的title
	private String appTitle;
	//应用消息内容
    private String appContent;
	//应用消息图片
    private String appImage;
	//应用消息图标
    private String appIcon;
	//应用消息id
    private String appId;
	//应用参数
    private String appArgs;
	//备用字段1
	private String bak1;
	//备用字段2
	private String bak2;

	public String getAppArgs() {
		return appArgs;
	}

	public String getAppContent() {
		return appContent;
	}

	public String getAppIcon() {
		return appIcon;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppImage() {
		return appImage;
	}

	public String getAppTitle() {
		return appTitle;
	}

	public String getBak1() {
		return bak1;
	}

	public String getBak2() {
		return bak2;
	}

	public String getDate() {
		return date;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public String getFileLocal() {
		return fileLocal;
	}

	public String getFileNet() {
		return fileNet;
	}

	public int getFileSavedToNet() {
		return fileSavedToNet;
	}

	public String getFileSize() {
		return fileSize;
	}

	public int getFileTransferStatus() {
		return fileTransferStatus;
	}

	public String getFromUser() {
		return fromUser;
	}

	public int getIsComing() {
		return isComing;
	}

	public String getIsReaded() {
		return isReaded;
	}

	public String getMessage() {
		return message;
	}

	public long getMsgId() {
		return msgId;
	}

	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	public String getSession() {
		return session;
	}

	public String getType() {
		return type;
	}

	//群聊会话的域名以"muc."开头
	public boolean isGroup(){
		// Splits the session at every @; a null session throws NullPointerException here.
		String[] vals= session.split("@");
		if(vals.length==2){
		   return vals[1].startsWith("muc.");
        }else
		    return false;
    }

	public void setAppArgs(String appArgs) {
		this.appArgs = appArgs;
	}

	public void setAppContent(String appContent) {
		this.appContent = appContent;
	}

	public void setAppIcon(String appIcon) {
		this.appIcon = appIcon;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppImage(String appImage) {
		this.appImage = appImage;
	}

	public void setAppTitle(String appTitle) {
		this.appTitle = appTitle;
	}

	public void setBak1(String bak1) {
		this.bak1 = bak1;
	}

	public void setBak2(String bak2) {
		this.bak2 = bak2;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public void setFileLocal(String fileLocal) {
		this.fileLocal = fileLocal;
	}

	public void setFileNet(String fileNet) {
		this.fileNet = fileNet;
	}

	public void setFileSavedToNet(int fileSavedToNet) {
		this.fileSavedToNet = fileSavedToNet;
	}

	/**
	 * Size is text here, so callers must parse it before doing arithmetic.
	 */
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public void setFileTransferStatus(int fileTransferStatus) {
		this.fileTransferStatus = fileTransferStatus;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	/**
	 * No range is checked; getIsComing returns whatever int was set, 0 by default.
	 */
	public void setIsComing(int isComing) {
		this.isComing = isComing;
	}

	public void setIsReaded(String isReaded) {
		this.isReaded = isReaded;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * isGroup reads this value directly, so leaving it null makes isGroup throw.
	 */
	public void setSession(String session) {
		this.session = session;
	}

	public void setType(String type) {
		this.type = type;
	}


}
