package com.talrara.heqia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.R;
import com.talrara.heqia.Stub;
import com.talrara.heqia.client.HqMainActivity;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhMediaIQ;
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;
import com.talrara.heqia.msgcenter.qhtalk.utils.XmppConnectionManager;
import com.talrara.heqia.ui.activity.HqUserInfoActivity;
import com.talrara.webapi.HqWebApiBase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J24 chats and history, J25 text each way, J29 messages, pushes and receipts: student1 on the program, student2 on their own chat client. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ChatTest {
    private final AppDriver driver = new AppDriver();
    private Peer peer;

    @After
    public void close() {
        if (peer != null) peer.connection.disconnect();
        driver.close();
    }

    /** The other user's phone: their own chat client, logged in with a token of their own platform login. */
    class Peer {
        final XMPPTCPConnection connection;
        final List<QhMediaIQ> got = new CopyOnWriteArrayList<>();
        final List<String> receipts = new CopyOnWriteArrayList<>();

        Peer(String user, String pass) throws Exception {
            // the platform login of the other phone: its token is the chat password
            String product = new JsonParser().parse(api("Platform", "Platform", "{\"code\":\"" + Stub.ENTERPRISE + "\"}")).getAsJsonObject().get("ID").getAsString();
            String token = new JsonParser().parse(api("User", "Login", "{\"name\":\"" + user + "\",\"pass\":\"" + pass + "\",\"code\":\"" + product + "\"}"))
                .getAsJsonObject().get("Token").getAsString();
            XmppConnectionManager.getInstance();   // the chat's IQ providers
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setHost("127.0.0.1").setPort(Stub.start().xmppPort()).setServiceName("localhost")
                .setUsernameAndPassword(user, "localhost/" + token).setResource("Android")
                .setSendPresence(false).build());
            connection.registerIQRequestHandler(new AbstractIqRequestHandler("query", "jabber:iq:media", IQ.Type.set, IQRequestHandler.Mode.sync) {
                @Override
                public IQ handleIQRequest(IQ iq) {
                    got.add((QhMediaIQ) iq);
                    return IQ.createResultIQ(iq);
                }
            });
            // a receipt comes back as a get with the id of the message it confirms
            connection.registerIQRequestHandler(new AbstractIqRequestHandler("query", "jabber:iq:media", IQ.Type.get, IQRequestHandler.Mode.sync) {
                @Override
                public IQ handleIQRequest(IQ iq) {
                    receipts.add(iq.getStanzaId());
                    return null;
                }
            });
            connection.setPacketReplyTimeout(30000);
            connection.connect();
            connection.login();
        }

        /** Sends a media message to student1 as the program does (the receipt request as its own client asks for one). */
        String send(String mediatype, String fields, boolean receipt) throws Exception {
            IQ iq = new IQ("query", "jabber:iq:media") {
                @Override
                protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                    xml.rightAngleBracket();
                    xml.append("<mediatype>" + mediatype + "</mediatype><time>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                        + "</time>" + fields + (receipt ? "<request xmlns='urn:xmpp:receipts'/>" : ""));
                    return xml;
                }
            };
            iq.setType(IQ.Type.set);
            iq.setTo("student1@localhost/Android");
            connection.sendStanza(iq);
            return iq.getStanzaId();
        }

        QhMediaIQ next(int count) {
            assertTrue("peer got " + got.size(), driver.waitFor(20000, () -> got.size() >= count));
            return got.get(count - 1);
        }
    }

    /** A call of the platform's web API in its protocol, as the other phone's program makes it. */
    private static String api(String module, String func, String args) throws Exception {
        String query = "m=" + module + "&f=" + func + "&a=" + Uri.encode(args) + "&t=";
        URL url = new URL(Stub.url() + "/api/?" + Uri.encode(HqWebApiBase.Companion.Encrypt("YOUR_DEFAULT_API_KEY", query)));
        try (InputStream in = url.openStream()) {
            JsonObject reply = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertTrue(reply.toString(), reply.get("Result").getAsBoolean());
            return reply.get("RetObject").getAsString();
        }
    }

    /** student1 starts the program and is online in chat; student2 logs in on their own client. */
    private HqMainActivity start() throws Exception {
        peer = new Peer("student2", "student123");
        driver.launchAs("student1", "student123");
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        assertTrue(driver.waitFor(30000, () -> QhTalkService.getInstance() != null && QhTalkService.getInstance().isOnline()));
        return driver.find(HqMainActivity.class);
    }

    private void tab(HqMainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.bottombar)).getChildAt(index).performClick();
        driver.step();
    }

    private void see(String... texts) {
        assertTrue(Arrays.toString(texts) + " not in " + driver.texts(),
            driver.waitFor(20000, () -> driver.texts().containsAll(Arrays.asList(texts))));
    }

    /** Opens the chat with 张华 from the card of a friend on the contacts page. */
    private HqChatingActivity openChat(HqMainActivity main) {
        tab(main, 2);
        driver.click("通讯录");
        see("张华");
        driver.click("张华");
        assertTrue(driver.waitForActivity(10000, HqUserInfoActivity.class));
        driver.click("发消息");
        assertTrue(driver.waitForActivity(10000, HqChatingActivity.class));
        return (HqChatingActivity) driver.top();
    }

    /** J25: a text typed and sent reaches the other user's client; their answer shows in the chat. */
    @Test
    public void textMessageEachWay() throws Exception {
        HqChatingActivity chat = openChat(start());
        ((EditText) chat.findViewById(R.id.txt_msg_content)).setText("下午打球吗");
        chat.findViewById(R.id.btn_sendText).performClick();
        QhMediaIQ got = peer.next(1);
        assertEquals("Text", got.getMediatype());
        assertEquals("下午打球吗", got.getMessage());
        assertEquals("student1@localhost/Android", got.getFrom());
        see("下午打球吗");

        peer.send("Text", "<msg>好的，四点见</msg>", false);
        see("下午打球吗", "好的，四点见");
    }

    /** J24: a message that comes in shows as the chat with its sender on the chats page; opening it shows the history. */
    @Test
    public void chatsListAndHistory() throws Exception {
        HqMainActivity main = start();
        tab(main, 2);
        see("暂无聊天");
        peer.send("Text", "<msg>明天见</msg>", false);
        see("张华", "明天见");
        driver.click("明天见");
        assertTrue(driver.waitForActivity(10000, HqChatingActivity.class));
        see("与张华聊天", "明天见");
    }

}
