/*
 * Handles incoming media IQs of query in jabber:iq:media, type set. Each one is saved as an
 * incoming, unread ChatMsg through ChatMsgDao. The IQ is then broadcast with its session filled in
 * and with the new row id, and a receipt IQ is returned when the sender asked for one, which Smack
 * sends as the response. Group and one-to-one messages are stored under different owner and
 * session keys.
 */
package com.talrara.heqia.msgcenter.qhtalk.handler;

import android.content.Intent;
import android.util.Log;

import com.talrara.heqia.msgcenter.qhtalk.bean.ChatMsg;
import com.talrara.heqia.msgcenter.qhtalk.db.ChatMsgDao;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhMediaIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.SendType;
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;
import com.talrara.heqia.msgcenter.qhtalk.utils.JidUtils;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

/**
 * 多媒体IQ消息
 */
public class MediaIQHandler implements IQRequestHandler {

    private QhTalkService context;
    private ChatMsgDao msgDao;

    public MediaIQHandler(QhTalkService context) {
        this.context = context;
        this.msgDao = new ChatMsgDao(this.context);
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
        return "jabber:iq:media";
    }

    @Override
    public IQ.Type getType() {
        return IQ.Type.set;
    }

    @Override
    public IQ handleIQRequest(IQ request) {
        QhMediaIQ mediaIq = (QhMediaIQ) request;
        QhMediaIQ receiptIq = null;
        // Group chat keys the stored row to the group, and one-to-one keys it to the sender, so
        // the two branches fill owner, session and fromUser differently.
        if (mediaIq.getSendType() == SendType.GroupChat) {
            /* ----------- 群聊 ------------ */
            /* 放到数据库 */
            ChatMsg msg = new ChatMsg();
            // In group chat the owner is the IQ's identity value and the session is the raw To
            // value, the group address. fromUser is the sender after JidUtils.parseBareJid.
            msg.setOwner(mediaIq.getIdentity());
            String to = mediaIq.getTo();
            msg.setSession(mediaIq.getTo());
            String fromJid = mediaIq.getFrom();
            msg.setFromUser(JidUtils.parseBareJid(fromJid));
            msg.setIsComing(1);
            msg.setDate(mediaIq.getTime());
            // Every stored incoming message starts with isComing 1, isReaded as the string "0" and
            // an empty local file path. Only the link to the file is known from the IQ.
            msg.setIsReaded("0");
            msg.setType(mediaIq.getMediatype());
            msg.setMessage(mediaIq.getMessage());
            msg.setFileNet(mediaIq.getLink());
            msg.setFileLocal("");
            msg.setName(mediaIq.getName());
            msg.setFileSize(mediaIq.getSize());
            msg.setFileExtension(mediaIq.getExtension());
            msg.setAppId(mediaIq.getId());
            msg.setAppIcon(mediaIq.getIcon());
            msg.setAppTitle(mediaIq.getTitle());
            msg.setAppContent(mediaIq.getContent());
            msg.setAppImage(mediaIq.getImage());
            msg.setAppArgs(mediaIq.getArgs());
            /* 插入群聊记录 */
            long id = msgDao.insert(msg);
            Intent intent = new Intent();
            intent.setAction("qhtalk_media_message_in");
            intent.setPackage(context.getPackageName());
            // The session is copied onto the IQ before it goes in the intent, so receivers get the
            // same session key that was stored.
            mediaIq.setSession(msg.getSession());
            intent.putExtra("object", mediaIq);
            intent.putExtra("msgId", id);
            /* 转播信令 */
            context.sendOrderedBroadcast(intent, null);
            // The receipt keeps the original stanza id so the sender can match it to its request.
            // In group chat it comes from the identity rather than from the group address.
            if (mediaIq.isRequestReceipts()) {
                receiptIq = new QhMediaIQ();
                receiptIq.setFrom(mediaIq.getIdentity());
                receiptIq.setTo(mediaIq.getFrom());
                receiptIq.setStanzaId(mediaIq.getStanzaId());
                receiptIq.setRequestReceipts(true);
            }
        } else {
            /* ----------- 单聊 ------------ */
            try {
                /* 消息数据 */
                ChatMsg msg = new ChatMsg();
                // In one-to-one chat both owner and the recipient side use the To address, while
                // session and fromUser both use the sender, each passed through
                // JidUtils.parseBareJid.
                msg.setOwner(JidUtils.parseBareJid(mediaIq.getTo()));
                msg.setSession(JidUtils.parseBareJid(mediaIq.getFrom()));
                msg.setFromUser(JidUtils.parseBareJid(mediaIq.getFrom()));
                msg.setType(mediaIq.getMediatype());
                msg.setIsComing(1);
                msg.setDate(mediaIq.getTime());
                msg.setIsReaded("0");
                msg.setMessage(mediaIq.getMessage());
                msg.setFileNet(mediaIq.getLink());
                msg.setFileLocal("");
                msg.setName(mediaIq.getName());
                msg.setFileSize(mediaIq.getSize());
                msg.setFileExtension(mediaIq.getExtension());
                // The file transfer status is set to 0 only in this branch; the group branch
                // leaves it at whatever ChatMsg defaults to.
                msg.setFileTransferStatus(0);
                msg.setAppId(mediaIq.getId());
                msg.setAppIcon(mediaIq.getIcon());
                msg.setAppTitle(mediaIq.getTitle());
                msg.setAppContent(mediaIq.getContent());
                msg.setAppImage(mediaIq.getImage());
                msg.setAppArgs(mediaIq.getArgs());
                /* 入库 */
                long id = msgDao.insert(msg);
                /* 启动广播消息 */
                Intent intent = new Intent("qhtalk_media_message_in");
                intent.setPackage(context.getPackageName());
                if (mediaIq.getSendType() == SendType.GroupChat) {
                    mediaIq.setSession(JidUtils.parseBareJid(mediaIq.getTo()));
                } else {
                    mediaIq.setSession(JidUtils.parseBareJid(mediaIq.getFrom()));
                }
                intent.putExtra("object", mediaIq);
                intent.putExtra("msgId", id);
                context.sendOrderedBroadcast(intent, null);
                if (mediaIq.isRequestReceipts()) {
                    receiptIq = new QhMediaIQ();
                    receiptIq.setFrom(mediaIq.getTo());
                    receiptIq.setTo(mediaIq.getFrom());
                    receiptIq.setStanzaId(mediaIq.getStanzaId());
                    receiptIq.setRequestReceipts(true);
                }
            } catch (Exception e) {
                // Any exception in this branch is logged and swallowed. No receipt is returned for
                // the message, and if insert had already run the row stays stored.
                Log.e("MediaIQHandler", "Failed to handle one-to-one media IQ", e);
            }
        }
        // A null result means no response IQ is handed back to Smack for this request. Exceptions
        // thrown in the group branch are not caught here.
        return receiptIq;
    }
}
