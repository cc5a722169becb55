/*
 * Carries the data for one background task (app id, name, URL, user name and token) across Android
 * component and process boundaries as a Parcelable. writeToParcel emits the five strings in a
 * fixed order, and readFromParcel consumes them in that same order, so the two must change
 * together. CREATOR is the entry point Android uses to rebuild an instance from a Parcel, and it
 * goes through the Parcel constructor.
 */
package com.talrara.heqia.base;

import android.os.Parcel;
import android.os.Parcelable;

public class HqBackgroundTask extends HqObject implements Parcelable {
    public static final Companion Companion = new Companion();
    /**
     * Android finds this static field by the name CREATOR when unparcelling, so renaming or
     * removing it stops HqBackgroundTask from being read back.
     */
    public static final Creator<HqBackgroundTask> CREATOR = new TaskCreator();
    private String AppID;
    private String Name;
    private String Url;
    private String UserName;
    private String UserToken;

    static final class TaskCreator implements Parcelable.Creator<HqBackgroundTask> {
        TaskCreator() {
        }

        @Override
        public HqBackgroundTask createFromParcel(Parcel source) {
            // A null Parcel yields null instead of an instance.
            return source != null ? new HqBackgroundTask(source) : null;
        }

        @Override
        public HqBackgroundTask[] newArray(int size) {
            return new HqBackgroundTask[size];
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    @Override
    public int describeContents() {
        return 2;
    }

    public final String getAppID() {
        return this.AppID;
    }

    public final String getName() {
        return this.Name;
    }

    public final String getUrl() {
        return this.Url;
    }

    public final String getUserName() {
        return this.UserName;
    }

    public final String getUserToken() {
        return this.UserToken;
    }

    /**
     * Reads five strings by position. A string that was written as null comes back null and
     * replaces the empty default set by the constructor.
     */
    public final void readFromParcel(Parcel source) {
        String readString = source.readString();
        this.AppID = readString;
        readString = source.readString();
        this.Name = readString;
        readString = source.readString();
        this.Url = readString;
        readString = source.readString();
        this.UserName = readString;
        readString = source.readString();
        this.UserToken = readString;
    }

    public final void setAppID(String str) {
        this.AppID = str;
    }

    public final void setName(String str) {
        this.Name = str;
    }

    public final void setUrl(String str) {
        this.Url = str;
    }

    public final void setUserName(String str) {
        this.UserName = str;
    }

    public final void setUserToken(String str) {
        this.UserToken = str;
    }

    public HqBackgroundTask() {
        this.AppID = "";
        this.Name = "";
        this.Url = "";
        this.UserName = "";
        this.UserToken = "";
    }

    /**
     * Empty defaults are assigned first and then overwritten, so any null argument leaves that
     * field null.
     */
    public HqBackgroundTask(String appid, String name, String url, String user, String token) {
        this.AppID = "";
        this.Name = "";
        this.Url = "";
        this.UserName = "";
        this.UserToken = "";
        this.AppID = appid;
        this.Name = name;
        this.Url = url;
        this.UserName = user;
        this.UserToken = token;
    }

    /**
     * Sets the empty defaults, then fills every field from the parcel's current read position.
     */
    public HqBackgroundTask(Parcel source) {
        this.AppID = "";
        this.Name = "";
        this.Url = "";
        this.UserName = "";
        this.UserToken = "";
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order AppID, Name, Url, UserName, UserToken must match the reads in readFromParcel.
        dest.writeString(this.AppID);
        dest.writeString(this.Name);
        dest.writeString(this.Url);
        dest.writeString(this.UserName);
        dest.writeString(this.UserToken);
    }
}
