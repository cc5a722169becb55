/*
 * Holds one app notification event as a row of the appevents table: the @Column fields are stored
 * through xUtils, while the App object and Time string live only in memory. Both constructors set
 * Id and the creation time from the clock. The four-argument one also takes AppId from the app's
 * application identity, so it needs an app whose getApplication() is non-null. Copy moves the
 * stored data and App from one instance to another but leaves Id alone.
 */
package com.talrara.heqia.os.events;

import com.talrara.heqia.base.HqAppBase;
import com.talrara.heqia.base.HqUserApp;
import com.zenritec.ZodiacUtils;

import kotlin.jvm.internal.Intrinsics;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "appevents")
public class HqAppEvent {
    @Column(isId = true, name = "Id")
    private int Id;
    @Column(name = "AppId")
    private String AppId;
   @Column(name = "Content")
    private String Content;
    @Column(name = "Args")
    private String Args;
    @Column(name = "Badge")
    private String Badge;
    /**
     * Creation time in epoch milliseconds; getTime formats this value, not the Time string.
     */
    @Column(name = "Time")
    private long FTime;
    @Column(name = "Readed")
    private boolean Readed;
    /**
     * Not a column, so loading a row never fills it; it has to be looked up again from AppId.
     */
    private HqUserApp App;
    private String Time;


    public final HqUserApp getApp() {
        return this.App;
    }

    public final void setApp(HqUserApp app) {
        this.App = app;
    }

    public final String getAppId() {
        return this.AppId;
    }

    public final void setAppId(String appId) {
        Intrinsics.checkParameterIsNotNull(appId, "<set-?>");
        this.AppId = appId;
    }

    public final String getContent() {
        return this.Content;
    }

    public final void setContent(String content) {
        Intrinsics.checkParameterIsNotNull(content, "<set-?>");
        this.Content = content;
    }

    public final String getArgs() {
        return this.Args;
    }

    public final void setArgs(String args) {
        Intrinsics.checkParameterIsNotNull(args, "<set-?>");
        this.Args = args;
    }

    public final String getBadge() {
        return this.Badge;
    }

    public final void setBadge(String badge) {
        Intrinsics.checkParameterIsNotNull(badge, "<set-?>");
        this.Badge = badge;
    }

    public final int getId() {
        return this.Id;
    }

    public final void setId(int id) {
        this.Id = id;
    }

    public final void setTime(String time) {
        Intrinsics.checkParameterIsNotNull(time, "<set-?>");
        this.Time = time;
    }

    public final boolean getReaded() {
        return this.Readed;
    }

    public final void setReaded(boolean readed) {
        this.Readed = readed;
    }

    /**
     * Ignores the string given to setTime and formats FTime through ZodiacUtils.formatRelativeTime
     * on every call.
     */
    public final String getTime() {
        return ZodiacUtils.Companion.formatRelativeTime(this.FTime);
    }

    /**
     * Id and the Time string are not copied, so the target keeps its own row identity.
     */
    public final void Copy(HqAppEvent event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        this.App = event.App;
        this.FTime = event.FTime;
        this.AppId = event.AppId;
        this.Badge = event.Badge;
        this.Content = event.Content;
        this.Args = event.Args;
        this.Readed = event.Readed;
    }

    public HqAppEvent(HqUserApp app, String content, String args, String badge) {
        Intrinsics.checkParameterIsNotNull(app, "app");
        Intrinsics.checkParameterIsNotNull(content, "msg");
        Intrinsics.checkParameterIsNotNull(args, "args");
        Intrinsics.checkParameterIsNotNull(badge, "badge");
        // Defaults are set before the arguments, so Time and any field not assigned below start as
        // empty strings rather than null.
        this.Content = "";
        this.Args = "";
        this.AppId = "";
        this.Badge = "";
        this.Time = "";
        this.App = app;
        this.Content = content;
        this.Args = args;
        HqAppBase application = app.getApplication();
        if( application == null) {
            Intrinsics.throwNpe();
        }

        this.AppId = application.getIdentify();
        this.Badge = badge;
        this.FTime = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        // The cast keeps only the low 32 bits of the epoch milliseconds, so Id can be negative and
        // repeats for events created in the same millisecond.
        this.Id = (int)now;
    }

    public HqAppEvent() {
        this.Content = "";
        this.Args = "";
        this.AppId = "";
        this.Badge = "";
        this.Time = "";
       long now = System.currentTimeMillis();
        this.Id = (int)now;
        this.FTime = System.currentTimeMillis();
    }
}
