/*
 * Builder-style holder for messaging-client settings, written into shared preferences through
 * PreferencesUtils. Settings(context) starts a fresh instance with every field unset, and the
 * chained setters fill in fields. save persists only the fields that were set, so keys that were
 * not set keep their stored values.
 */
package com.talrara.heqia.msgcenter.qhtalk.service;

import android.content.Context;

import com.talrara.heqia.msgcenter.qhtalk.utils.PreferencesUtils;

import java.util.Map;

public class QhTalkSettings {
    private Context mContext=null;

    private QhTalkSettings(Context context){
        this.mContext=context;
    }

    public static QhTalkSettings Settings(Context context)
    {
        QhTalkSettings ts=new QhTalkSettings(context);

        return ts;
    }

    private String mIp=null;
    private String mDomain=null;
    /**
     * -1 marks the value as unset, here and for mIc, so -1 itself can never be stored for either
     * field.
     */
    private int mPort=-1;
    private int mIc=-1;
    private String mResourceServer=null;
    private String mLaunchClass=null;
    private String mChatClass=null;
    private String mAppName=null;
    private Map<String, String> mEmojis=null;

    /**
     * Null and -1 act as unset markers, so a builder that set only the port writes just the port
     * key; the return value is true in every case.
     */
    public boolean save()
    {
        if(mIp!=null)
            PreferencesUtils.putSharePre(mContext, "ip", mIp);
        if(mPort!=-1)
            PreferencesUtils.putSharePre(mContext, "port", mPort);
        if(mDomain!=null)
            PreferencesUtils.putSharePre(mContext, "domain", mDomain);
        if(mIc!=-1)
            PreferencesUtils.putSharePre(mContext, "noticeicon", mIc);
        if(mResourceServer!=null)
            PreferencesUtils.putSharePre(mContext, "resourceserver", mResourceServer);
        if(mLaunchClass!=null)
            PreferencesUtils.putSharePre(mContext, "launchclass", mLaunchClass);
        if(mChatClass!=null)
            PreferencesUtils.putSharePre(mContext, "chatclass", mChatClass);
        if(mAppName!=null)
            PreferencesUtils.putSharePre(mContext, "appname", mAppName);
        if(mEmojis!=null)
            PreferencesUtils.putSharePreMap(mContext, "emojis", mEmojis);

        return true;
    }

    public QhTalkSettings setAppName(String appName)
    {
        this.mAppName=appName;

        return this;
    }

    public QhTalkSettings setChatClass(String chatClass)
    {
        this.mChatClass=chatClass;

        return this;
    }

    public QhTalkSettings setDomain(String domain)
    {
        this.mDomain=domain;

        return this;
    }

    public QhTalkSettings setIp(String ip)
    {
        this.mIp=ip;

        return this;
    }

    public QhTalkSettings setLaunchClass(String launchClass)
    {
        this.mLaunchClass=launchClass;

        return this;
    }

    /**
     * The map is held by reference, so any change made to it before save is what gets written.
     */
    public QhTalkSettings setMapEmoji(Map<String, String> emojis)
    {
        this.mEmojis=emojis;

        return this;
    }

    /**
     * Stored by save under the key noticeicon.
     */
    public QhTalkSettings setNoticeIcon(int icon)
    {
        this.mIc=icon;

        return this;
    }

    public QhTalkSettings setPort(int port)
    {
        this.mPort=port;

        return this;
    }

    public QhTalkSettings setResourceServer(String fileServer)
    {
        this.mResourceServer=fileServer;

        return this;
    }
}
