/*
 * Describes one settings option for an app: titles, a preference key, a preference class name, an
 * API key, a default value and an ordered map of choices. AppId is fixed at construction. The
 * linked HqAppBase and DefValue start null.
 */
package com.talrara.heqia.base;

import java.util.LinkedHashMap;

public final class HqOptionItem extends HqObject {
    private final String AppId;
    private String ApiKey;
    /**
     * DefValue is untyped, so callers cast it to whatever type they expect. It is null until
     * setDefValue is called.
     */
    private Object DefValue;
    /**
     * LinkedHashMap keeps insertion order, so the choices come back in the order they were put in.
     */
    private LinkedHashMap<String, String> Items;
    private String Key;
    private String PrefClass;
    private String SubTitle;
    private HqAppBase TheApp;
    private String Title;

    public HqOptionItem(String appid) {
        this.AppId = appid;
        this.Title = "";
        this.SubTitle = "";
        this.Key = "";
        this.Items = new LinkedHashMap();
        this.PrefClass = "";
        this.ApiKey = "";
    }

    public final String getApiKey() {
        return this.ApiKey;
    }

    public final String getAppId() {
        return this.AppId;
    }

    public final Object getDefValue() {
        return this.DefValue;
    }

    /**
     * Returns the stored map itself, so changes made through it also change this item.
     */
    public final LinkedHashMap<String, String> getItems() {
        return this.Items;
    }

    public final String getKey() {
        return this.Key;
    }

    public final String getPrefClass() {
        return this.PrefClass;
    }

    public final String getSubTitle() {
        return this.SubTitle;
    }

    public final HqAppBase getTheApp() {
        return this.TheApp;
    }

    public final String getTitle() {
        return this.Title;
    }

    public final void setApiKey(String str) {
        this.ApiKey = str;
    }

    public final void setDefValue(Object obj) {
        this.DefValue = obj;
    }

    public final void setItems(LinkedHashMap<String, String> linkedHashMap) {
        this.Items = linkedHashMap;
    }

    public final void setKey(String str) {
        this.Key = str;
    }

    public final void setPrefClass(String str) {
        this.PrefClass = str;
    }

    public final void setSubTitle(String str) {
        this.SubTitle = str;
    }

    public final void setTheApp(HqAppBase hqAppBase) {
        this.TheApp = hqAppBase;
    }

    public final void setTitle(String str) {
        this.Title = str;
    }
}
