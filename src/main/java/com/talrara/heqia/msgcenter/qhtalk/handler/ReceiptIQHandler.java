/*
 * Registers for query elements in namespace heqia:iq:received, with the IQ type given at
 * construction, run asynchronously. handleIQRequest casts the request to QhReceiptIQ, so a request
 * of another class throws ClassCastException. Otherwise it returns null without broadcasting or
 * storing anything.
 */
package com.talrara.heqia.msgcenter.qhtalk.handler;

import com.talrara.heqia.msgcenter.qhtalk.db.ChatMsgDao;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhReceiptIQ;
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

public class ReceiptIQHandler implements IQRequestHandler {

    private QhTalkService context;
    private ChatMsgDao msgDao;
    private IQ.Type type;

    public ReceiptIQHandler(QhTalkService context, IQ.Type type) {
        this.context = context;
        this.msgDao = new ChatMsgDao(this.context);
        this.type = type;
    }

    @Override
    public String getElement() {
        return "query";
    }

    @Override
    public Mode getMode() {
        return Mode.async;

    }

    @Override
    public String getNamespace() {
        return "heqia:iq:received";
    }

    @Override
    public IQ.Type getType() {
        return type;
    }

    @Override
    public IQ handleIQRequest(IQ request) {
        QhReceiptIQ iq = (QhReceiptIQ) request;
        return null;
    }
}
