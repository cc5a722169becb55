package com.talrara.heqia.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnoto.fileutils.QhFileUtils;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.R;
import com.talrara.heqia.Stub;
import com.talrara.heqia.chat.controls.fragment.HqVoiceRecorderFragment;
import com.talrara.heqia.client.HqMainActivity;
import com.talrara.heqia.courseware.HqCourseWareSelectActivity;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhMediaIQ;
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;
import com.talrara.heqia.msgcenter.qhtalk.utils.XmppConnectionManager;
import com.talrara.heqia.ui.activity.HqSelectUserActivity;
import com.talrara.heqia.ui.activity.HqUserInfoActivity;
import com.talrara.webapi.HqWebApiBase;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.sasl.SASLError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * J24 chats and history, J25 text, J26 files and pictures, J27 voice, J28 forwarding and a courseware card, J29 messages,
 * pushes and receipts: student1 on the program, student2 on their own chat client, as a second phone.
 */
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
            connection = client(user, "localhost/" + token);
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

    /** A chat client set up as the program sets its own up (TLS required, resource Android, no presence). */
    static XMPPTCPConnection client(String user, String password) {
        return new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .setHost("127.0.0.1").setPort(Stub.start().xmppPort()).setServiceName("localhost")
            .setUsernameAndPassword(user, password).setResource("Android").setSendPresence(false).setDebuggerEnabled(true).build());
    }

    /** A call of the platform's web API in its protocol, as the other phone's program makes it. */
    static String api(String module, String func, String args) throws Exception {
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
        // a loaded test machine can take longer than Smack's 5 s for a TLS handshake
        SmackConfiguration.setDefaultPacketReplyTimeout(30000);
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

    private File file(String name, byte[] data) throws Exception {
        File f = new File(driver.app.getExternalFilesDir(null), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] download(String link) throws Exception {
        try (InputStream in = new URL(Stub.url() + "/" + link).openStream()) {
            return in.readAllBytes();
        }
    }

    /** What the other phone's program does first with a file it sends: uploads it to the chat's ResServer, which answers its address. */
    private static String upload(String type, String name, byte[] data) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(Stub.url() + "/ResServer?t=" + type).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data;boundary=peer");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("--peer\r\nContent-Disposition: form-data; name=\"f\";filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--peer--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = post.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("RetObject").get("FileAddress").getAsString();
        }
    }

    /** Taps a send item of the chat's media panel (opened when closed) and answers the picker it starts (a system app) with the file. */
    private void pick(HqChatingActivity chat, String item, File file) {
        if (!driver.texts().contains(item)) chat.findViewById(R.id.img_add_media).performClick();
        driver.step();
        int asked = driver.outside.size();
        driver.click(item);
        assertEquals(asked + 1, driver.outside.size());
        shadowOf(chat).receiveResult(driver.outside.get(asked), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        driver.step();
    }

    /** Presses the view that shows the text for long, as a finger does. */
    private void longPress(String text) {
        View v = driver.top().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text + " not in " + driver.texts(), !found.isEmpty());
        View t = found.get(0);
        while (!t.isLongClickable()) t = (View) t.getParent();
        t.performLongClick();
        driver.step();
    }

    /** Opens the chat with 张华 from the card of a friend on the contacts page. */
    private HqChatingActivity openChat(HqMainActivity main) {
        tab(main, 2);
        driver.click("通讯录");
        driver.see("张华");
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
        // the time in the form a receiving program reads it
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(got.getTime());
        driver.see("下午打球吗");

        peer.send("Text", "<msg>好的，四点见</msg>", false);
        driver.see("下午打球吗", "好的，四点见");
    }

    /** J24: a message that comes in shows as the chat with its sender on the chats page; opening it shows the history. */
    @Test
    public void chatsListAndHistory() throws Exception {
        HqMainActivity main = start();
        tab(main, 2);
        driver.see("暂无聊天");
        // the page left for the events tab and come back to still takes the messages that come in
        tab(main, 0);
        tab(main, 2);
        peer.send("Text", "<msg>明天见</msg>", false);
        driver.see("张华", "明天见");
        driver.click("明天见");
        assertTrue(driver.waitForActivity(10000, HqChatingActivity.class));
        driver.see("与张华聊天", "明天见");
    }

    /** J29: an app event pushed by the server lands in the events feed with a notification; a message asking for a receipt is confirmed. */
    @Test
    public void receivesPushAndConfirmsMessages() throws Exception {
        start();
        assertTrue(Stub.start().addAppEvent("student1", "melnoto.news", "校园资讯", "明天下午开会", ""));
        assertTrue(driver.texts().toString(), driver.waitFor(20000, () -> driver.texts().stream().anyMatch(t -> t.contains("明天下午开会"))));
        NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().stream()
            .anyMatch(n -> "明天下午开会".equals(String.valueOf(n.extras.getCharSequence("android.text")))));

        String id = peer.send("Text", "<msg>收到请回复</msg>", true);
        assertTrue(driver.waitFor(20000, () -> peer.receipts.contains(id)));
    }

    /** J26: a file and a picture picked on the phone are uploaded and sent; a picture and a file that come in show, and the file is fetched when opened. */
    @Test
    public void sendsAndReceivesFilesAndPictures() throws Exception {
        HqChatingActivity chat = openChat(start());
        byte[] notes = "第三课的笔记".getBytes(StandardCharsets.UTF_8);
        pick(chat, "文件", file("课堂笔记.txt", notes));
        QhMediaIQ sent = peer.next(1);
        assertEquals("File", sent.getMediatype());
        assertEquals("课堂笔记.txt", sent.getName());
        assertArrayEquals(notes, download(sent.getLink()));

        byte[] png = download("files/icon.png");
        pick(chat, "图片", file("黑板.png", png));
        QhMediaIQ picture = peer.next(2);
        assertEquals("Image", picture.getMediatype());
        assertEquals("96,96", picture.getSize());
        assertArrayEquals(png, download(picture.getLink()));

        ListView rows = chat.findViewById(R.id.list_msg);
        int shown = rows.getCount();
        String link = upload("Image", "作业.png", png);
        peer.send("Image", "<link>" + link + "</link><name>作业.png</name><size>96,96</size><extension>.png</extension>", false);
        assertTrue(driver.waitFor(20000, () -> rows.getCount() == shown + 1));
        byte[] outline = "复习提纲：第一至三课".getBytes(StandardCharsets.UTF_8);
        link = upload("File", "复习提纲.txt", outline);
        peer.send("File", "<link>" + link + "</link><name>复习提纲.txt</name><size>" + outline.length + "</size><extension>.txt</extension>", false);
        driver.see("复习提纲.txt");
        driver.click("复习提纲.txt");
        File got = new File(HqChatConfig.Companion.GetStoreChatResPath("", "File", QhFileUtils.getFileName(link)));
        assertTrue(driver.waitFor(20000, () -> got.length() == outline.length));
        assertArrayEquals(outline, Files.readAllBytes(got.toPath()));
    }

    /** J27: a clip recorded while the button is held is uploaded and sent; a clip that comes in is fetched and played when tapped. */
    @Test
    public void recordsSendsReceivesAndPlaysVoice() throws Exception {
        HqChatingActivity chat = openChat(start());
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.img_switch_chat_mode).performClick();
        View button = chat.findViewById(R.id.pnl_voice_chat);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // the microphone: the sound lands in the file the recorder writes
        HqVoiceRecorderFragment recorder = (HqVoiceRecorderFragment) chat.getFragmentManager().findFragmentById(R.id.fragmentSound);
        Field recording = HqVoiceRecorderFragment.class.getDeclaredField("voiceName");
        recording.setAccessible(true);
        byte[] sound = "AAC clip of 1.5 seconds".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(HqChatConfig.Companion.GetStoreChatResPath("", "voice", (String) recording.get(recorder))).toPath(), sound);
        driver.waitFor(1500, () -> false);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 10, 10, 0));
        QhMediaIQ voice = peer.next(1);
        assertEquals("Voice", voice.getMediatype());
        assertTrue(voice.getSize(), Integer.parseInt(voice.getSize()) >= 1500);
        assertArrayEquals(sound, download(voice.getLink()));
        driver.see("1''   ");

        String link = upload("Voice", "reply.aac", sound);
        peer.send("Voice", "<link>" + link + "</link><size>2000</size>", false);
        driver.see("   2''");
        File clip = new File(HqChatConfig.Companion.GetStoreChatResPath("", "Voice", QhFileUtils.getFileName(link)));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer[] player = {null};
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        driver.click("   2''");
        assertTrue(driver.waitFor(20000, () -> player[0] != null && player[0].isPlaying()));
        assertArrayEquals(sound, Files.readAllBytes(clip.toPath()));
    }

    /** J28: a file that came in is forwarded to a picked user, who gets it with its link. */
    @Test
    public void forwardsReceivedFile() throws Exception {
        openChat(start());
        byte[] plan = "第四单元教案".getBytes(StandardCharsets.UTF_8);
        String link = upload("File", "教案.txt", plan);
        peer.send("File", "<link>" + link + "</link><name>教案.txt</name><size>" + plan.length + "</size><extension>.txt</extension>", false);
        driver.see("教案.txt");
        longPress("教案.txt");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(driver.waitForActivity(10000, HqSelectUserActivity.class));
        driver.click("常用联系人");
        driver.see("张华");
        driver.click("张华");
        driver.click("确定");
        QhMediaIQ forwarded = peer.next(1);
        assertEquals("File", forwarded.getMediatype());
        assertEquals("教案.txt", forwarded.getName());
        assertEquals(link, forwarded.getLink());
        assertEquals("student1@localhost/Android", forwarded.getFrom());
    }

    /** J28: a courseware picked from the chat's send items goes out as a .cw file and shows as a courseware card. */
    @Test
    public void sendsCoursewareCard() throws Exception {
        // a courseware downloaded earlier (J45), kept where the courseware app keeps it
        File poem = new File(Environment.getExternalStorageDirectory(), "talrara/heqiaee/courseware/语文/一年级/静夜思.cw");
        poem.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/courseware/poem.cw"), poem.toPath());
        HqChatingActivity chat = openChat(start());
        chat.findViewById(R.id.img_add_media).performClick();
        driver.step();
        driver.click("课件");
        assertTrue(driver.waitForActivity(10000, HqCourseWareSelectActivity.class));
        driver.see("静夜思");
        driver.click("静夜思");
        driver.click("确定");
        QhMediaIQ card = peer.next(1);
        assertEquals("File", card.getMediatype());
        assertEquals("静夜思.cw", card.getName());
        assertEquals(".cw", card.getExtension());
        assertArrayEquals(Files.readAllBytes(poem.toPath()), download(card.getLink()));
        driver.see("与张华聊天", "静夜思");
    }

    /** J26: a photo the user cancels in the camera sends nothing. */
    @Test
    public void cancelledCameraSendsNothing() throws Exception {
        HqChatingActivity chat = openChat(start());
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
        chat.findViewById(R.id.img_add_media).performClick();
        driver.step();
        ListView rows = chat.findViewById(R.id.list_msg);
        int shown = rows.getCount();
        int asked = driver.outside.size();
        driver.click("拍照");
        assertEquals(asked + 1, driver.outside.size());
        shadowOf(chat).receiveResult(driver.outside.get(asked), Activity.RESULT_CANCELED, null);
        driver.waitFor(3000, () -> false);
        assertEquals(shown, rows.getCount());
        assertTrue(peer.got.isEmpty());
        driver.see("与张华聊天");
    }

    /** The chat server refuses a password whose token the platform did not issue to that user. */
    @Test
    public void chatServerRefusesWrongToken() throws Exception {
        SmackConfiguration.setDefaultPacketReplyTimeout(30000);
        XMPPTCPConnection stranger = client("student2", "localhost/0123456789abcdef");
        stranger.connect();
        try {
            stranger.login();
            fail("logged in with a token nobody was issued");
        } catch (SASLErrorException e) {
            assertEquals(SASLError.not_authorized, e.getSASLFailure().getSASLError());
        } finally {
            stranger.disconnect();
        }
    }
}
