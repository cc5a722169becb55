/*
 * Takes push IQs of query in jabber:iq:push, type set, stamps them with the local receive time and
 * rebroadcasts them inside this app's package with action qhtalk_push_in. When the sender requests
 * it, a receipt IQ with the same stanza id and with from and to swapped is returned for Smack to
 * send. showNotice is a separate public call that posts a fixed notification using the icon
 * resource given to the constructor.
 */
package com.talrara.heqia.msgcenter.qhtalk.handler;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;

import com.talrara.heqia.msgcenter.qhtalk.expand.QhPushIQ;
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

public class PushIQRequestHandler implements IQRequestHandler {

    private QhTalkService context;
    private NotificationManager mNotificationManager = null;
    private int iconRes = 0;

    public PushIQRequestHandler(QhTalkService context, NotificationManager mNotificationManager, int resId) {
        this.context = context;
        this.mNotificationManager = mNotificationManager;
        this.iconRes = resId;
    }

    @Override
    public String getElement() {
        return "query";
    }

    @Override
    public Mode getMode() {
        return IQRequestHandler.Mode.async;
    }

    @Override
    public String getNamespace() {
        return "jabber:iq:push";
    }

    @Override
    public IQ.Type getType() {
        return IQ.Type.set;
    }

    @Override
    public IQ handleIQRequest(IQ request) {
        QhPushIQ pushIq = (QhPushIQ) request;
        QhPushIQ returnIq = null;

        // Replaces any time the IQ carried with the device's local time in the default time zone,
        // for example 2024/01/05 13:07:42. A new formatter is made on each call, so no
        // SimpleDateFormat instance is shared between async handler calls.
        pushIq.setTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("qhtalk_push_in");

        // 序列化传输
        intent.putExtra("object", pushIq);

        context.sendOrderedBroadcast(intent, null);

        // Swapping from and to addresses the receipt back to the original sender. The copied
        // stanza id lets it match the receipt to its push.
        if (pushIq.isRequestReceipts()) {
            returnIq = new QhPushIQ();
            returnIq.setFrom(pushIq.getTo());
            returnIq.setTo(pushIq.getFrom());
            returnIq.setStanzaId(pushIq.getStanzaId());
            returnIq.setRequestReceipts(true);
        }

        return returnIq;
    }

    /**
     * Notification.Builder.build needs API level 16. The builder sets sound, vibration and lights,
     * and the light is green, 500 ms on and 1000 ms off.
     */
    @TargetApi(16)
    public void showNotice() {
        Notification notification = new Notification.Builder(context).setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentTitle("提示").setContentText("您有新的消息,请注意查收").setSmallIcon(iconRes)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setLights(Color.GREEN, 500, 1000).build();
        // Always posts with id 0, so each call replaces the previous notification instead of
        // adding another one.
        mNotificationManager.notify(0, notification);
    }
}
