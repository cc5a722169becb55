/*
 * Smack connection listener built around a QhTalkService. Of all the connection events, only a
 * close caused by an error is inspected, and there a stream error whose condition is conflict is
 * singled out.
 */
package com.talrara.heqia.msgcenter.qhtalk.listener;

import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

/**
 * 判断是否需要自动重连
 */
public class CheckConnectionListener implements ConnectionListener {
    private QhTalkService context;

    public CheckConnectionListener(QhTalkService context) {
        this.context = context;
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {

    }

    @Override
    public void connected(XMPPConnection connection) {
    }

    @Override
    public void connectionClosed() {

    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // Only stream errors carry a StreamError; other exceptions, such as I/O failures, fail
        // this check and are passed over.
        if (e instanceof XMPPException.StreamErrorException) {
            final XMPPException.StreamErrorException xmppEx = (XMPPException.StreamErrorException) e;
            final StreamError streamError = xmppEx.getStreamError();
            final StreamError.Condition conflict = StreamError.Condition.conflict;
            // The server sends a conflict condition when another session with the same resource
            // takes over and replaces this one.
            if (conflict == streamError.getCondition()) {
            }
        }
    }

    @Override
    public void reconnectingIn(int seconds) {

    }

    @Override
    public void reconnectionFailed(Exception e) {

    }

    @Override
    public void reconnectionSuccessful() {

    }

}
