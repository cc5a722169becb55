/*
 * Declares shared constants: string action and event names for login, chat sending, media,
 * location, call and service events, XMPP connection-state broadcast names, video signalling and
 * notification event names, plus integer broadcast priorities, a notification id and an extra key.
 * Only the string values matter to code that matches on them. A field can be renamed freely, but
 * changing a value breaks any sender and receiver pair that still uses the old text.
 */
package com.talrara.heqia.msgcenter.qhtalk.utils;

public class Const {
	public final static String ACTION_SPLASH_LOGIN_COMPLETED = "qh_splash_login_completed";
	public final static String ACTION_LOGIN_COMPLETED = "qh_login_completed";
	public final static String ACTION_IS_LOGIN_SUCCESS = "qh_is_login_success";

	public final static String ACTION_QHTALK_MEDIA_MSG_IN = "qhtalk_media_message_in";
	public final static String ACTION_QHTALK_MEDIA_MSG_OUT = "qhtalk_media_message_out";
	public final static String ACTION_QHTALK_MUTIMEDIA_MSG = "qhtalk_multi_media_message";
	public final static String ACTION_QHTALK_DOCSHARE_IN = "qhtalk_docshare_in";
	public final static String ACTION_QHTALK_PUSH_IN = "qhtalk_push_in";
	public final static String ACTION_QHTALK_NOTIFY = "qhtalk_notify";
	/**
	 * Unlike its neighbours, this value does not start with "qhtalk_".
	 */
	public final static String ACTION_QHTALK_TO_EVENT = "action_message_to_event";
	public final static String ACTION_QHTALK_LOCATION_SET = "qhtalk_location_set";
	public final static String ACTION_QHTALK_LOCATION_GET = "qhtalk_location_get";
	public final static String ACTION_QHTALK_AUDIO_CALL_IN = "qhtalk_audio_call_in";
	public final static String ACTION_QHTALK_VIDEO_CALL_IN = "qhtalk_video_call_in";
	public final static String ACTION_QHTALK_VIDEO_CALL_ANWSER = "qhtalk_video_call_anwser";
	public final static String ACTION_QHTALK_VIDEO_CALL_ERROR = "qhtalk_video_call_error";
	public final static String ACTION_QHTALK_VIDEO_CALL_CANDIDATE = "qhtalk_video_call_candidate";
	public final static String ACTION_QHTALK_ICELINK_SIGNALLING = "qhtalk_signalling";
	public static final String ACTION_QHTALK_SERVICE_DESTROIED ="qhtalk_service_destroied";
	public static final String ACTION_QHTALK_SERVICE_CREATED = "qhtalk_service_created";
	
	/**
	 * Differs from ACTION_IS_LOGIN_SUCCESS only by its "qhtalk_" prefix versus "qh_", so the two
	 * are separate actions and one never matches the other.
	 */
	public final static String ACTION_QHTALK_IS_LOGIN_SUCCESS = "qhtalk_is_login_success";
	//增加的抛出的聊天Chat
	public static final String SEND_CHAT_TEXT = "send_chat_text";
	public static final String SEND_CHAT_FILE = "send_chat_file";
	public static final String SEND_CHAT_IMAGE = "send_chat_image";
	
	/**连接成功*/
	public static final String BROADCAST_XMPP_SERVER_CONNECTED = "xmpp_server_connected";
	/**xmpp断开连接*/
	public static final String BROADCAST_XMPP_SERVER_DISCONNECTED = "xmpp_server_disconnected";
	/**重连失败*/
	public static final String BROADCAST_XMPP_SERVER_RECONNECTED_FAIL = "xmpp_server_reconnected_fail";
	/**重连成功*/
	public static final String BROADCAST_XMPP_SERVER_RECONNECTED_SUC = "xmpp_server_reconnected_suc";
	/** xmpp 心跳错误*/
	public static final String BROADCAST_XMPP_SERVER_ONERROR = "xmpp_onerror";


	/**
	 * These video event names carry neither the "qhtalk_" nor the "qh_" prefix that the action
	 * strings above use.
	 */
	public static final String VideoSingalingEvent = "videochatsingning";
	public static final String VideoConferenceCancelEvent="videoconferencecancel";
	public static final String VideoConferenceOfferEvent="videoconferenceoffer";
	public static final String VideoConferenceRefuseEvent="videorefuseoffer";
	public static final String VideoConferenceFinishEvent="videoconferencefinish";

	public static final String VideoNotifyConnectTimeout="notifyconnecttimeout";
	public static final String VideoNotifyCanceled="notifycanceled";
	public static final String VideoNotifyRefused="notifyrefused";
	public static final String VideoNotifyFinish="notifyfinish";

	/**
	 * Larger numbers rank higher, so by value the order is Low 100, Normal 500, Highest 1000,
	 * SuperHigh 1500: despite its name, Highest is outranked by SuperHigh.
	 */
	public static final int Broadcast_Priority_Highest = 1000;
	public static final int Broadcast_Priority_SuperHigh = 1500;
	public static final int Broadcast_Priority_Normal = 500;
	public static final int Broadcast_Priority_Low = 100;

	public static final int NOTIFY_ID = 0;

	public static final String Action_ExtraName_Object = "object";
}
