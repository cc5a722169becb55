package com.talrara.heqia.msgcenter.qhtalk.bean;

/**
 * The constants are public static and not final, so any code can reassign them; compare types with
 * equals.
 */
public class MediaType {
	public static String Text="Text";//文本
	public static String Image="Image";//图片
	public static String Voice="Voice";//音频
	public static String Location="Location";//位置
	public static String File="File";//文件
	public static String SysMsg="SysMsg";//系统消息
	public static String Video="Video";//视频
	public static String Board="Board";//白板
	public static String DocShare="DocShare";//文档分享
	public static String Share="Share";//分享
}
