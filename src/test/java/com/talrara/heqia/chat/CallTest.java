package com.talrara.heqia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import com.google.gson.JsonParser;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.R;
import com.talrara.heqia.Stub;
import com.talrara.heqia.client.HqMainActivity;
import com.talrara.heqia.msgcenter.qhtalk.bean.ChatMsg;
import com.talrara.heqia.msgcenter.qhtalk.db.ChatMsgDao;
import com.talrara.heqia.msgcenter.qhtalk.expand.IceLinkActionType;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhIceLinkIQ;
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;
import com.talrara.heqia.msgcenter.qhtalk.utils.XmppConnectionManager;
import fm.android.conference.webrtc.VideoActivity;
import fm.icelink.OfferAnswer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J30 video call: student2 calls from their own chat client, student1 answers or refuses in the program; and student2 calls
 * from the program, student1 answers on their own client.
 * And a message to a user who is not in chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CallTest {
    private final AppDriver driver = new AppDriver();
    private XMPPTCPConnection peer;
    private final List<QhIceLinkIQ> signals = new CopyOnWriteArrayList<>();

    @After
    public void close() {
        if (peer != null) peer.disconnect();
        driver.close();
    }

    /** The other user's phone: their own chat client, logged in with the token of their platform login; keeps the call signals it gets. */
    private void peer(String user) throws Exception {
        // a loaded test machine can take longer than Smack's 5 s for a TLS handshake
        SmackConfiguration.setDefaultPacketReplyTimeout(30000);
        String product = new JsonParser().parse(ChatTest.api("Platform", "Platform", "{\"code\":\"" + Stub.ENTERPRISE + "\"}")).getAsJsonObject().get("ID").getAsString();
        String token = new JsonParser().parse(ChatTest.api("User", "Login", "{\"name\":\"" + user + "\",\"pass\":\"student123\",\"code\":\"" + product + "\"}"))
            .getAsJsonObject().get("Token").getAsString();
        XmppConnectionManager.getInstance();   // the chat's IQ providers
        peer = ChatTest.client(user, "localhost/" + token);
        peer.registerIQRequestHandler(new AbstractIqRequestHandler("query", "jabber:iq:icelink", IQ.Type.set, IQRequestHandler.Mode.sync) {
            @Override
            public IQ handleIQRequest(IQ iq) {
                signals.add((QhIceLinkIQ) iq);
                return null;
            }
        });
        peer.connect();
        peer.login();
    }

    /** student1 is in chat with camera and microphone allowed; student2 calls as their program does; the call screen comes up. */
    private void called() throws Exception {
        peer("student2");
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        driver.launchAs("student1", "student123");
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        assertTrue(driver.waitFor(30000, () -> QhTalkService.getInstance() != null && QhTalkService.getInstance().isOnline()));
        QhIceLinkIQ offer = new QhIceLinkIQ();
        offer.setTo("student1@localhost");
        offer.setAction(IceLinkActionType.VideoOffer);
        peer.sendStanza(offer);
        assertTrue(driver.waitForActivity(20000, VideoActivity.class));
        assertTrue(driver.texts().toString(), driver.texts().containsAll(Arrays.asList("与 student2 视频聊天", "邀请你视频通话", "拒绝", "接听")));
    }

    private QhIceLinkIQ signal(IceLinkActionType action) {
        assertTrue("peer got " + signals.size(), driver.waitFor(20000, () -> signals.stream().anyMatch(s -> s.getAction() == action)));
        return signals.stream().filter(s -> s.getAction() == action).findFirst().get();
    }

    /** J30: refusing a call tells the caller and keeps the refused call in the chat records; the call screen closes. */
    @Test
    public void refusesCall() throws Exception {
        called();
        driver.click("拒绝");
        assertEquals("对方拒绝了邀请", signal(IceLinkActionType.Refuse).getReason());
        assertTrue(driver.waitForActivity(10000, HqMainActivity.class));
        List<ChatMsg> records = new ChatMsgDao(driver.app).queryMsg("student1@localhost", "student2@localhost", 0, 20);
        records.removeIf(r -> !"Video".equals(r.getType()));
        assertEquals(1, records.size());
        assertEquals("已拒绝", records.get(0).getMessage());
    }

    /** J30: answering links the call (the program sends its offer) and shows hang-up; hanging up tells the caller it is over. */
    @Test
    public void answersAndHangsUp() throws Exception {
        called();
        driver.click("接听");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "挂断"));
        assertTrue(signal(IceLinkActionType.Signalling).isOfferAnwser());
        driver.click("挂断");
        assertEquals("对方结束会话", signal(IceLinkActionType.Finish).getReason());
        assertTrue(driver.waitForActivity(10000, HqMainActivity.class));
    }

    /** J30 as the caller: student2 calls student1 from their chat; student1's phone answers; hanging up keeps the call in the chat's records. */
    @Test
    public void callsFromChatAndHangsUp() throws Exception {
        peer("student1");
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        driver.launchAs("student2", "student123");
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        assertTrue(driver.waitFor(30000, () -> QhTalkService.getInstance() != null && QhTalkService.getInstance().isOnline()));
        ((ViewGroup) driver.find(HqMainActivity.class).findViewById(R.id.bottombar)).getChildAt(2).performClick();
        driver.click("通讯录");
        driver.click("李明");
        driver.click("发消息");
        assertTrue(driver.waitForActivity(10000, HqChatingActivity.class));
        driver.top().findViewById(R.id.img_add_media).performClick();
        driver.click("视频通话");
        assertTrue(driver.waitForActivity(10000, VideoActivity.class));
        assertTrue(driver.texts().toString(), driver.texts().containsAll(Arrays.asList("与 李明 视频聊天", "等待对方接听…")));
        signal(IceLinkActionType.VideoOffer);

        // student1's program answers: its conference sends its offer back
        QhIceLinkIQ answer = new QhIceLinkIQ();
        answer.setTo("student2@localhost");
        answer.setAction(IceLinkActionType.Signalling);
        answer.setIsOfferAnwser(true);
        answer.setJsonData(new OfferAnswer(true, "v=0").toJson());
        peer.sendStanza(answer);
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "挂断"));
        driver.click("挂断");
        assertEquals("对方结束会话", signal(IceLinkActionType.Finish).getReason());
        assertTrue(driver.waitForActivity(10000, HqChatingActivity.class));
        List<ChatMsg> records = new ChatMsgDao(driver.app).queryMsg("student2@localhost", "student1@localhost", 0, 20);
        records.removeIf(r -> !"Video".equals(r.getType()));
        assertEquals(1, records.size());
        assertTrue(records.get(0).getMessage(), records.get(0).getMessage().startsWith("通话时长"));
    }

    /**
     * A message to a user who is not in chat is refused by the server (Vysper, as XMPP asks, answers service-unavailable to an
     * IQ for a user with no session and keeps no IQ for later); when the user logs in, nothing of it shows.
     */
    @Test
    public void messageToOfflineUserIsRefused() throws Exception {
        peer("student2");
        PacketCollector errors = peer.createPacketCollector(IQTypeFilter.ERROR);
        IQ message = new IQ("query", "jabber:iq:media") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.append("<mediatype>Text</mediatype><time>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                    + "</time><msg>你在吗</msg>");
                return xml;
            }
        };
        message.setType(IQ.Type.set);
        message.setTo("student1@localhost");
        peer.sendStanza(message);
        IQ refused = errors.nextResult(30000);
        assertEquals(message.getStanzaId(), refused.getStanzaId());
        assertEquals(XMPPError.Condition.service_unavailable, refused.getError().getCondition());

        driver.launchAs("student1", "student123");
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        assertTrue(driver.waitFor(30000, () -> QhTalkService.getInstance() != null && QhTalkService.getInstance().isOnline()));
        HqMainActivity main = driver.find(HqMainActivity.class);
        ((ViewGroup) main.findViewById(R.id.bottombar)).getChildAt(2).performClick();
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "暂无聊天"));
        assertFalse(driver.texts().contains("你在吗"));
    }
}
