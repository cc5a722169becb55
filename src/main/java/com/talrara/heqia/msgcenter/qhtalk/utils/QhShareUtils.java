package com.talrara.heqia.msgcenter.qhtalk.utils;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
* 描述： Qh分享应用信息 Action
*/
public class QhShareUtils {

    public final static String ACTION_SHARE_APP = "heqia.action.share_app";

    /**
     * 分享应用信息
     * @param context
     * @param self 分享发起方吗
     * @param others 被分享方码
     * @param appId 应用id
     * @param name 应用名称
     * @param icon 应用图标
     * @param title 应用标题
     * @param content 应用内容
     * @param image 应用内容图片
     * @param args 应用启动参数
     */
    public static void ShareApp(Context context, String self, String others, String appId, String name, String icon, String title, String content,String image,String args){
        // Receivers registered for ACTION_SHARE_APP read these exact extra names, so names on both
        // sides must match.
        Intent intent = new Intent(ACTION_SHARE_APP);
        intent.putExtra("self", self);
        intent.putExtra("others", others);
        // Send time goes as 24-hour local text in the default time zone, not as milliseconds.
        intent.putExtra("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
        intent.putExtra("appId",appId);
        intent.putExtra("name",name);
        intent.putExtra("icon",icon);
        intent.putExtra("title",title);
        intent.putExtra("content",content);
        intent.putExtra("image",image);
        intent.putExtra("args", args);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
