/*
 * Provides one lazily created manager that, on first access, registers the custom IQ parsers with
 * Smack's process-wide ProviderManager, then builds XMPP TCP connections that require TLS and
 * reconnect automatically. getInstance is the only way to obtain the manager, so registration is
 * attempted before init can build any connection. init only builds the connection; the caller
 * still has to connect, log in and send presence.
 */
package com.talrara.heqia.msgcenter.qhtalk.utils;

import com.talrara.heqia.msgcenter.qhtalk.expand.QhDocShareIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhIceLinkIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhLocationIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhMediaIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhMucIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhPushIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhReceiptIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhTokenIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhUserIQ;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class XmppConnectionManager {




    private static XmppConnectionManager xmppConnectionManager;

    static {
        try {
            // Loading ReconnectionManager here runs its static initialiser once, when this class
            // is first used and before any connection is built.
            Class.forName(ReconnectionManager.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configure() {
        // Each parser is keyed by the element name "query" plus a namespace, so only the namespace
        // tells them apart; registering the same pair again replaces the earlier parser.
        ProviderManager.addIQProvider("query","jabber:iq:push",new QhPushIQ.Provider());
        ProviderManager.addIQProvider("query","jabber:iq:media",new QhMediaIQ.Provider());
        ProviderManager.addIQProvider("query","jabber:iq:qhmuc",new QhMucIQ.Provider());
        ProviderManager.addIQProvider("query","jabber:iq:qhuser",new QhUserIQ.Provider());
        ProviderManager.addIQProvider("query","jabber:iq:location",new QhLocationIQ.Provider());
        ProviderManager.addIQProvider("query","jabber:iq:icelink",new QhIceLinkIQ.Provider());
        ProviderManager.addIQProvider("query","jabber:iq:token",new QhTokenIQ.Provider());
        ProviderManager.addIQProvider("query","heqia:iq:received",new QhReceiptIQ.Provider());
        ProviderManager.addIQProvider("query","jabber:iq:docshare",new QhDocShareIQ.Provider());
    }

    private XmppConnectionManager() {}

    public static XmppConnectionManager getInstance() {
        if (xmppConnectionManager == null) {
            xmppConnectionManager = new XmppConnectionManager();
            try {
                // If registration throws, the error is only printed and the instance is still
                // kept, so later calls do not retry it.
                xmppConnectionManager.configure();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return xmppConnectionManager;
    }

    public XMPPTCPConnection init(String host, int port, String serviceName, String username, String password) {

        // With SecurityMode.required the connection fails unless TLS is negotiated. Because of
        // setSendPresence(false), login sends no initial presence, so the account stays
        // unavailable until the caller sends one.
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setHost(host)
                .setPort(port)
                .setServiceName(serviceName)
                .setUsernameAndPassword(username, password)
                .setResource("Android")
                .setCompressionEnabled(false)
                .setDebuggerEnabled(true)
                .setSendPresence(false)
                .build();

        XMPPTCPConnection connection = new XMPPTCPConnection(config);

        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
        // Automatic reconnection applies after an abnormal disconnect, not after the caller
        // disconnects.
        reconnectionManager.enableAutomaticReconnection();

        return connection;
    }
}
