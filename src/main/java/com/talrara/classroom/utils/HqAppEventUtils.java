/*
 * Broadcasts app events tagged with an app ID held in a static field shared by every caller. The
 * static init and SendAppEvent methods forward to the Companion. Init stores the ID, and
 * SendAppEvent reads it into each broadcast. Init therefore has to run first, or events carry the
 * field's initial value.
 */
package com.talrara.classroom.utils;

import android.content.Intent;

import com.talrara.heqia.HqActions;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.xutils.x;

//--------------------------------------------------------------------------
//
//  类：  HqAppEventUtils
//
//  说明：应用事件处理类
//
//--------------------------------------------------------------------------

public final class HqAppEventUtils {
    //定义伴生对象
    public static final Companion Companion = new Companion(null);
    //定义应用的应用 ID
    private static String FAppId = "";

    /**
     * Overwrites the shared ID, so a later call changes the appid carried by every event sent
     * after it.
     */
    public static void init(String appid) { Companion.Init(appid); }

    public static void SendAppEvent(String content, String args, String badge) { Companion.SendAppEvent(content, args, badge); }

    //--------------------------------------------------------------------------
    //
    //  类：  Companion （应用事件处理类的伴生类）
    //
    //--------------------------------------------------------------------------
    public static final class Companion {
        //构造函数
        private Companion() {
        }

        //编译器生成的构造函数
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        //读取应用 ID
        private final String getFAppId() {
            return HqAppEventUtils.FAppId;
        }

        //设置应用 ID
        private final void setFAppId(String appId) {
            HqAppEventUtils.FAppId = appId;
        }

        /**
         * 初始化方法
         */
        public final void Init(String appid) {
            // Rejects a null ID with an exception before the stored value is touched, so the field
            // keeps its previous value.
            Intrinsics.checkParameterIsNotNull(appid, "appid");
            this.setFAppId(appid);
        }

        /**
         * 发送应用事件广播
         *
         */
        public final void SendAppEvent(String content, String args, String badge) {
            Intrinsics.checkParameterIsNotNull(content, "content");
            Intrinsics.checkParameterIsNotNull(args, "args");
            Intrinsics.checkParameterIsNotNull(badge, "badge");
            // The action comes from HqActions, so receivers must register for that same action to
            // get these events.
            Intent intent = new Intent(HqActions.Companion.getBROADCAST_RECEIVED_APP_EVENT());
            // The ID is read at send time, not when the Companion is built, so it reflects the
            // latest Init call.
            intent.putExtra("appid", this.getFAppId());
            intent.putExtra("event", content);
            intent.putExtra("args", args);
            intent.putExtra("badge", badge);
            // The broadcast is sent through the application context that xUtils holds, so no
            // caller Context is needed.
            x.app().sendBroadcast(intent);
        }
    }

}
