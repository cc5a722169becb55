/*
 * Forwards signalling IQs of query in jabber:iq:icelink, type set only, as an ordered broadcast
 * with action qhtalk_signalling inside this app's package. The action, JSON payload, offer/answer
 * flag, sender, recipient and reason become extras, and the handler returns no reply IQ.
 */
package com.talrara.heqia.msgcenter.qhtalk.handler;

import android.content.Intent;

import com.talrara.heqia.msgcenter.qhtalk.expand.QhIceLinkIQ;
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

/**
 * 信令
 */
public class IceLinkIQHandler implements IQRequestHandler {
    private QhTalkService context;

    public IceLinkIQHandler(QhTalkService context) {
        this.context = context;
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
        return "jabber:iq:icelink";
    }

    @Override
    public IQ.Type getType() {
        return IQ.Type.set;
    }

    @Override
    public IQ handleIQRequest(IQ request) {
        QhIceLinkIQ iq = (QhIceLinkIQ) request;
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("qhtalk_signalling");
        // Only Action is converted with toString, so a null action throws NullPointerException.
        // From and To are passed as returned and use whichever putExtra overload matches their
        // type.
        intent.putExtra("Action", iq.getAction().toString());
        intent.putExtra("Json", iq.getJsonData());
        intent.putExtra("IsOfferAnswer", iq.isOfferAnwser());
        intent.putExtra("From", iq.getFrom());
        intent.putExtra("To", iq.getTo());
        intent.putExtra("Reason", iq.getReason());
        // 转播信令
        context.sendOrderedBroadcast(intent, null);
        return null;
    }
}
