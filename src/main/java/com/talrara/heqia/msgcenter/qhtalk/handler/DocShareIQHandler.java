/*
 * Relays document-share signalling to the rest of the app. An incoming set IQ of query in
 * jabber:iq:docshare is cast to QhDocShareIQ, flattened into named extras and sent as an ordered
 * broadcast limited to this app's package with action qhtalk_docshare_in. No reply IQ is built
 * here.
 */
package com.talrara.heqia.msgcenter.qhtalk.handler;

import android.content.Intent;

import com.talrara.heqia.msgcenter.qhtalk.db.ChatMsgDao;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhDocShareIQ;
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

public class DocShareIQHandler implements IQRequestHandler {

    private QhTalkService context;
    private ChatMsgDao msgDao;
    private IQ.Type type;

    public DocShareIQHandler(QhTalkService context) {
        this.context = context;
        this.msgDao = new ChatMsgDao(this.context);
        // The type is fixed to set, so Smack routes only set requests to this handler; get
        // requests with the same element and namespace are not delivered here.
        this.type = IQ.Type.set;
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
        return "jabber:iq:docshare";
    }

    @Override
    public IQ.Type getType() {
        return type;
    }

    @Override
    public IQ handleIQRequest(IQ request) {
        // The cast relies on the provider registered for this element and namespace producing a
        // QhDocShareIQ; any other class throws ClassCastException.
        QhDocShareIQ iq = (QhDocShareIQ) request;
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("qhtalk_docshare_in");
        // toString is called on From, To and Action, so a null in any of them throws
        // NullPointerException before anything is broadcast.
        intent.putExtra("From", iq.getFrom().toString());
        intent.putExtra("To", iq.getTo().toString());
        intent.putExtra("Action", iq.getAction().toString());
        intent.putExtra("FileId", iq.getFileId());
        intent.putExtra("Page", iq.getPage());
        intent.putExtra("PageCount", iq.getPageCount());
        intent.putExtra("Line", iq.getLine());
        intent.putExtra("VoiceJson", iq.getVoiceJson());
        intent.putExtra("IsOfferAnswer", iq.isOfferAnswer());
        // 转播信令
        context.sendOrderedBroadcast(intent, null);
        return null;
    }
}
