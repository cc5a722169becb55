/*
 * Describes one send target for an app: an action string, a title, a type name, a file-extension
 * pattern, a media id, an icon resource and an API key, linked to an HqAppBase. AppId is final and
 * is set only by the constructor.
 */
package com.talrara.heqia.base;

public final class HqSendItem extends HqObject {
    private final String AppId;
    private String Action;
    private String ApiKey;
    private String FileExt;
    private int IconRes;
    private int MediaId;
    private HqAppBase TheApp;
    private String Title;
    private String TypeName;

    public HqSendItem(String appid) {
        this.AppId = appid;
        // MediaId starts at 1 and FileExt at the wildcard pattern "*.*". The other strings start
        // empty, IconRes stays 0 and TheApp stays null until they are set.
        this.MediaId = 1;
        this.Action = "";
        this.Title = "";
        this.FileExt = "*.*";
        this.ApiKey = "";
        this.TypeName = "";
    }

    public final String getAction() {
        return this.Action;
    }

    public final String getApiKey() {
        return this.ApiKey;
    }

    public final String getAppId() {
        return this.AppId;
    }

    public final String getFileExt() {
        return this.FileExt;
    }

    public final int getIconRes() {
        return this.IconRes;
    }

    public final int getMediaId() {
        return this.MediaId;
    }

    public final HqAppBase getTheApp() {
        return this.TheApp;
    }

    public final String getTitle() {
        return this.Title;
    }

    public final String getTypeName() {
        return this.TypeName;
    }

    public final void setAction(String str) {
        this.Action = str;
    }

    public final void setApiKey(String str) {
        this.ApiKey = str;
    }

    /**
     * Stores the pattern as given, with no format check, in place of the "*.*" default.
     */
    public final void setFileExt(String str) {
        this.FileExt = str;
    }

    public final void setIconRes(int i) {
        this.IconRes = i;
    }

    public final void setMediaId(int i) {
        this.MediaId = i;
    }

    public final void setTheApp(HqAppBase hqAppBase) {
        this.TheApp = hqAppBase;
    }

    public final void setTitle(String str) {
        this.Title = str;
    }

    public final void setTypeName(String str) {
        this.TypeName = str;
    }
}
