/*
 * Runs a background Android service that keeps one XMPP connection logged in and serves as the
 * point where chat traffic is sent, stored and relayed. onStartCommand takes credentials from its
 * intent. When they differ or the link is down, initXMPPTask starts a thread whose synchronized
 * initXMPP rebuilds the connection, attaches FConnectionListener, logs in and registers the custom
 * IQ handlers. The static instance, the connection field and the ChatMsgDao are shared by every
 * send and store path. Outgoing text, share, location and file messages are stored and sent as
 * QhMediaIQ stanzas, with files and voice sent only after an upload, while call and
 * document-sharing controls go out as QhIceLinkIQ and QhDocShareIQ stanzas. Two priority receivers
 * turn inbound intents into relayed JSON broadcasts, call screens, stored call-result rows or
 * sends.
 */
package com.talrara.heqia.msgcenter.qhtalk.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.talrara.heqia.msgcenter.qhtalk.bean.ChatMsg;
import com.talrara.heqia.msgcenter.qhtalk.bean.MediaType;
import com.talrara.heqia.msgcenter.qhtalk.bean.UploadMediaResult;
import com.talrara.heqia.msgcenter.qhtalk.db.ChatMsgDao;
import com.talrara.heqia.msgcenter.qhtalk.expand.IceLinkActionType;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhDocShareIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhIceLinkIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhMediaIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.QhPushIQ;
import com.talrara.heqia.msgcenter.qhtalk.expand.SendType;
import com.talrara.heqia.msgcenter.qhtalk.handler.DocShareIQHandler;
import com.talrara.heqia.msgcenter.qhtalk.handler.IceLinkIQHandler;
import com.talrara.heqia.msgcenter.qhtalk.handler.LocationIQHandler;
import com.talrara.heqia.msgcenter.qhtalk.handler.MediaIQHandler;
import com.talrara.heqia.msgcenter.qhtalk.handler.PushIQRequestHandler;
import com.talrara.heqia.msgcenter.qhtalk.handler.ReceiptIQHandler;
import com.talrara.heqia.msgcenter.qhtalk.utils.JidUtils;
import com.talrara.heqia.msgcenter.qhtalk.utils.PreferencesUtils;
import com.talrara.heqia.msgcenter.qhtalk.utils.XmppConnectionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrara.heqia.HqActions;
import com.melnoto.fileutils.QhDateUtils;
import com.melnoto.fileutils.QhFileUtils;
import com.melnoto.fileutils.QhUriUtils;
import com.melnoto.netutils.QhNetUtils;

import fm.android.conference.webrtc.VideoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONObject;

/**
 * Started through LaunchTalkService with username, password and broadcastaction extras. onBind
 * returns null, so other components reach it only through intents and the static getInstance.
 */
public class QhTalkService extends Service {
    public int notifyCnt;
    /**
     * Partial wake lock held for the whole life of the service. It is acquired in onCreate only
     * when WAKE_LOCK is granted and released in onDestroy. Otherwise it stays null, which
     * onDestroy checks before releasing.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Set in onCreate. getInstance returns null until the service has been created, so static
     * callers must check the result before use.
     */
    private static QhTalkService mInstance = null;
    private String mUserName;
    private String mPassword;
    private XmppConnectionManager mXmppConnectionManager;
    /**
     * Written on the initXMPPTask thread and read from the main thread by the send and status
     * methods. Being volatile, each read sees the latest reference, including null after a
     * shutdown.
     */
    private volatile XMPPTCPConnection mXMPPConnection;
    /**
     * Starts at 0 and is handed to PushIQRequestHandler each time initXMPP registers the handlers.
     */
    private int mStatusIconRes = 0;

    /**
     * Server address, domain and port are read from preferences in onCreate and passed to every
     * initXMPP call that builds a connection.
     */
    private String mDomain, mAdrress;
    private int mPort;
    private ChatMsgDao msgDao;

    private NotificationManager mNotificationManager;

    /**
     * Built once in onCreate. RegisterConnectionListener removes and re-adds this same object, so
     * removal only works while it stays the same instance.
     */
    private ConnectionListener FConnectionListener;

    /**
     * Action of the broadcast that relays incoming media messages. onStartCommand overwrites it
     * with the broadcastaction extra of every start intent.
     */
    private String FBroadcastAction = "heqia.messaging.broadcast";
    /**
     * Action used to relay push messages whose params ask to be shown. It can be changed through
     * setPushBroadcastAction.
     */
    private String FPushBroadcastAction = "heqia.push.broadcast";

    /**
     * Becomes true in shutdownXMPPConnection and false again when loginXMPP begins. While it is
     * true, reconnect does nothing, so an explicit logout is not undone by a later reconnect call.
     */
    private boolean mIsLogout = false;

    /**
     * Process-wide cache of emoji token to replacement text. It is loaded from preferences the
     * first time getEmojiMsg meets a token.
     */
    private static Map<String, String> MapEmoji;

    @Override
    public void onCreate() {
        super.onCreate();

        // The wake lock is taken only if the package holds WAKE_LOCK, because acquiring one
        // without that permission throws a SecurityException.
        PackageManager pm = getPackageManager();
        boolean permission = (PackageManager.PERMISSION_GRANTED ==
                pm.checkPermission("android.permission.WAKE_LOCK", getPackageName()));

        if (permission) {
            PowerManager pmm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off. acquire() is called
            // without a timeout, so the lock lasts until onDestroy releases it.
            wakeLock = pmm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, QhTalkService.class.getName());
            wakeLock.acquire();
        }

        // getInstance works from this point on. RegisterConnectionListener, which initXMPP calls
        // later, goes through it.
        mInstance = this;
        // Stored credentials are the baseline that onStartCommand compares new extras against.
        // They are overwritten and saved there when a different account arrives.
        mUserName = PreferencesUtils.getSharePreStr(this, "username");
        mPassword = PreferencesUtils.getSharePreStr(this, "password");
        mAdrress = PreferencesUtils.getSharePreStr(this, "ip");
        mPort = PreferencesUtils.getSharePreInt(this, "port");
        mDomain = PreferencesUtils.getSharePreStr(this, "domain");

        msgDao = new ChatMsgDao(this);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mXmppConnectionManager = XmppConnectionManager.getInstance();

        // Paired with MyServerPingWithAlarmManager.onDestroy in onDestroy. loginXMPP enables it
        // for each connection only after a successful login.
        MyServerPingWithAlarmManager.onCreate(this);

        // testReceiver listens at priority 100 to three actions that receiver also handles at
        // priority 500. For an ordered broadcast, receiver runs first and aborts it, so
        // testReceiver sees these actions only when they are sent unordered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("qhtalk_media_message_in");
        intentFilter.addAction("qhtalk_push_in");
        intentFilter.addAction("qhtalk_video_call_in");
        intentFilter.setPriority(100);
        registerAppReceiver(testReceiver, intentFilter);

        registerReceiver();

        try {
            FConnectionListener = new ConnectionListener() {
                @Override
                public void connected(XMPPConnection connection) {

                    String userName = connection.getUser();

                    // Each listener callback only sends a broadcast limited to this package by
                    // setPackage, and leaves any reaction to the app's receivers.
                    Intent intent = new Intent("xmpp_server_connected");
                    intent.setPackage(getApplication().getPackageName());
                    intent.putExtra("user", userName);
                    sendBroadcast(intent);
                }

                @Override
                public void authenticated(XMPPConnection connection, boolean resumed) {
                }

                @Override
                public void connectionClosed() {
                    Intent intent = new Intent("xmpp_server_disconnected");
                    intent.setPackage(getApplication().getPackageName());
                    sendBroadcast(intent);
                }

                @Override
                public void connectionClosedOnError(Exception e) {

                    // Only stream errors are acted on. Any other exception that closes the
                    // connection produces no broadcast from this listener.
                    if (e instanceof XMPPException.StreamErrorException) {
                        XMPPException.StreamErrorException streamErrorException = (XMPPException.StreamErrorException) e;
                        StreamError error = streamErrorException.getStreamError();
                        // A conflict stream error usually means another login with the same
                        // account replaced this session. The service then logs out, which disables
                        // automatic reconnection and sets mIsLogout, and stops itself.
                        if (StreamError.Condition.conflict == error.getCondition()) {//与服务器断开连接，并且不会重连接
                            mInstance.logout();
                            mInstance.stopSelf();
                        } else {
                            // Every other stream error is only reported as xmpp_onerror, and the
                            // connection field is left as it is.
                            Intent intent = new Intent("xmpp_onerror");
                            intent.setPackage(getApplication().getPackageName());
                            sendBroadcast(intent);
                        }
                    }
                }

                @Override
                public void reconnectionSuccessful() {
                    Intent intent = new Intent("xmpp_server_reconnected_suc");
                    intent.setPackage(getApplication().getPackageName());
                    sendBroadcast(intent);
                }

                @Override
                public void reconnectingIn(int seconds) {
                }

                @Override
                public void reconnectionFailed(Exception e) {
                    Intent intent = new Intent("xmpp_server_reconnected_fail");
                    intent.setPackage(getApplication().getPackageName());
                    sendBroadcast(intent);
                }
            };
        } catch (Exception exc) {
            Log.d("", exc.getMessage());
        }

    }


    public static QhTalkService getInstance() {
        return mInstance;
    }


    @Override
    public void onDestroy() {

        // All teardown steps share one try block. An exception in an early step, for example while
        // unregistering a receiver, skips the steps after it.
        try {

            if (wakeLock != null)
                wakeLock.release();

            // The field is set to null after the graceful disconnect, so Send, isOnline and
            // IsServerConnected treat the service as offline from here on.
            if (mXMPPConnection != null) {
                mXMPPConnection.disconnect();
                mXMPPConnection = null;
            }

            if (mXmppConnectionManager != null)
                mXmppConnectionManager = null;

            unregisterReceiver(receiver);
            unregisterReceiver(testReceiver);
            MyServerPingWithAlarmManager.onDestroy();

            // Sent after both receivers are unregistered, so this service does not receive its own
            // shutdown notice.
            Intent intent = new Intent("qhtalk_service_destroied");
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service without one. In that case only the
        // superclass result is returned and no login is attempted.
        if (intent != null) {

            // getExtras() is used without a null check, so every start intent must carry the
            // username, password and broadcastaction extras that LaunchTalkService puts.
            String account = intent.getExtras().getString("username");
            String pwd = intent.getExtras().getString("password");
            FBroadcastAction = intent.getExtras().getString("broadcastaction");

            // Rebuilds the session when there is no connection, when it is not authenticated, or
            // when a non-empty account differs in name or password. && binds tighter than ||.
            // Example: logged in as alice with p1, a start with alice/p1 or with an empty name
            // keeps the session, while alice/p2 or bob/p1 shuts it down and logs in again.
            if (mXMPPConnection == null ||
                    !mXMPPConnection.isAuthenticated() ||
                    !(TextUtils.isEmpty(account) || mUserName.equals(account) && mPassword.equals(pwd))) {
                if (mXMPPConnection != null)
                    shutdownXMPPConnection();
                mUserName = account;
                mPassword = pwd;
                // New credentials are saved so that the next onCreate restores them as the
                // baseline.
                PreferencesUtils.putSharePre(this, "username", mUserName);
                PreferencesUtils.putSharePre(this, "password", mPassword);
                initXMPPTask();
            }
            // START_REDELIVER_INTENT makes the system deliver this last intent again after the
            // process is killed, so the login runs again with the same extras.
            return START_REDELIVER_INTENT;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connecting is network work, so it runs off the main thread. Each call spawns a new thread,
     * and the synchronized initXMPP makes overlapping calls run one after another.
     */
    private void initXMPPTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    initXMPP();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "initXMPPTask").start();
    }


    /**
     * 登录xmppserver
     */
    void loginXMPP() {
        // Clearing mIsLogout first re-enables reconnect as soon as a login attempt has started,
        // whether or not it succeeds.
        try {
            mIsLogout = false;
            // 连接并登录
            mXMPPConnection.connect();

            // Removes any listener left from an earlier login so the registration below does not
            // add it twice. The try ignores a connection that has none registered.
            try {
                PingManager.getInstanceFor(mXMPPConnection).unregisterPingFailedListener(pingFailedListener);
            } catch (Exception ignored) {

            }

            // login uses the fields, not the intent extras. onStartCommand has already copied the
            // extras into these fields.
            mXMPPConnection.login(mUserName, mPassword);

            if (mXMPPConnection.isAuthenticated()) {


                Log.e("exception", "Msg Server Login ok");

                sendLoginBroadcast(true);
                // 开启心跳包检测
                PingManager pingManager = PingManager.getInstanceFor(mXMPPConnection);
                // Smack sends a server ping once the connection has been idle for 300 seconds
                // (five minutes). pingFailedListener is notified when one fails.
                pingManager.setPingInterval(300);
                pingManager.registerPingFailedListener(pingFailedListener);
                // Enabled only after a successful login, so a failed attempt leaves the
                // alarm-driven pinger off for this connection.
                MyServerPingWithAlarmManager.getInstanceFor(mXMPPConnection).setEnabled(true);

            } else {

                Log.e("exception", "Msg Server Login Error");

                sendLoginBroadcast(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            // connect() throws when the connection is already connected. That message text is
            // treated as a repeated login and reported as success, and any other failure is
            // reported as a failed login.
            if (error != null && error.contains("Client is already connected")) {
                sendLoginBroadcast(true); // 重复登陆
                Log.d("ChatConn", "Client is already connected");
            } else
                sendLoginBroadcast(false);

        }
    }

    /**
     * Ends the session without reconnecting. shutdownXMPPConnection turns off automatic
     * reconnection and sets mIsLogout, which also blocks reconnect until the next login starts.
     */
    public void logout() {
        shutdownXMPPConnection();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true only when the body is non-empty, the session is authenticated and sendStanza
     * does not throw NotConnectedException. An empty body or an offline session stores nothing and
     * returns false.
     */
    public boolean Send(Message msg) {
        boolean result = false;
        if (mXMPPConnection != null && mXMPPConnection.isAuthenticated())
            try {
                String messageContent = msg.getBody();
                if (!TextUtils.isEmpty(messageContent)) {
                    // From is forced to the bare JID of the logged-in user. Subject carries the
                    // local send time as yyyy-MM-dd HH:mm:ss, which the stored row reuses as its
                    // date.
                    msg.setFrom(JidUtils.parseBareJid(mXMPPConnection.getUser()));
                    msg.setSubject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                    ChatMsg chatMsg = new ChatMsg();
                    chatMsg.setFromUser(msg.getFrom());
                    chatMsg.setOwner(msg.getFrom());
                    chatMsg.setSession(msg.getTo());
                    chatMsg.setIsComing(0);
                    chatMsg.setMessage(messageContent);
                    chatMsg.setDate(msg.getSubject());
                    chatMsg.setIsReaded("1");
                    chatMsg.setType("Chat");
                    // The row is written before sendStanza, so a NotConnectedException leaves it
                    // stored as a read outgoing message while the method returns false.
                    msgDao.insert(chatMsg);

                    mXMPPConnection.sendStanza(msg);
                    result = true;
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

        return result;
    }

    /**
     * When no authenticated connection exists, the stanza is dropped without notice and nothing
     * reports it. Every IQ helper below that calls this overload behaves the same way.
     */
    public void Send(Stanza stanza) {
        if (mXMPPConnection != null && mXMPPConnection.isAuthenticated())
            try {
                mXMPPConnection.sendStanza(stanza);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

    }


    /**
     * Built from saved preferences rather than the live connection, so it returns username@domain
     * even while offline. No resource part is added.
     */
    public String getMe() {
        return PreferencesUtils.getSharePreStr(this, "username") + "@" + PreferencesUtils.getSharePreStr(this, "domain");
    }


    // One login thread at a time; a connection left by an earlier one is shut down, not replaced.
    synchronized void initXMPP() {
        // Shutting down first also sets mIsLogout, which loginXMPP then clears again.
        shutdownXMPPConnection();
        mXMPPConnection = mXmppConnectionManager.init(mAdrress, mPort, mDomain, mUserName, mPassword);
        // With UNCHANGED, Smack leaves the from attribute of outgoing stanzas exactly as the
        // sender set it. The helpers below rely on this, because they set from explicitly.
        mXMPPConnection.setFromMode(XMPPConnection.FromMode.UNCHANGED); //服务器不修改客户端消息from

        Intent intent = new Intent("qhtalk_service_created");
        sendBroadcast(intent);

        // The listener is attached before loginXMPP so that the connected and close events of this
        // attempt are broadcast.
        RegisterConnectionListener();
        loginXMPP();
        // Handlers are registered after loginXMPP returns, whether or not the login succeeded.
        // LocationIQHandler is registered twice, once for set and once for get IQs.
        mXMPPConnection.registerIQRequestHandler(new LocationIQHandler(this, IQ.Type.set));
        mXMPPConnection.registerIQRequestHandler(new LocationIQHandler(this, IQ.Type.get));
        mXMPPConnection.registerIQRequestHandler(new MediaIQHandler(this));
        mXMPPConnection.registerIQRequestHandler(new PushIQRequestHandler(this, mNotificationManager, mStatusIconRes));
        mXMPPConnection.registerIQRequestHandler(new ReceiptIQHandler(this, IQ.Type.set));
        mXMPPConnection.registerIQRequestHandler(new IceLinkIQHandler(this));
        mXMPPConnection.registerIQRequestHandler(new DocShareIQHandler(this));
    }

    /**
     * Does nothing while no connection exists. A listener added here belongs to the current
     * connection only and is not carried over when initXMPP builds a new one.
     */
    public void registerConnectionListener(ConnectionListener connectionListener) {
        if (mXMPPConnection != null) {
            mXMPPConnection.addConnectionListener(connectionListener);
        }
    }

    public void unregisterConnectionListener(ConnectionListener connectionListener) {
        if (mXMPPConnection != null) {
            mXMPPConnection.removeConnectionListener(connectionListener);
        }
    }

    /**
     * Goes through getInstance rather than this. Removing first keeps FConnectionListener from
     * being attached twice when this runs more than once on one connection, and any failure of
     * that removal is ignored.
     */
    public void RegisterConnectionListener() {
        if (QhTalkService.getInstance() != null) {
            try {
                QhTalkService.getInstance().unregisterConnectionListener(FConnectionListener);
            } catch (Exception exc) {

            }
            QhTalkService.getInstance().registerConnectionListener(FConnectionListener);
        }
    }

    public void UnRegisterConnectionListener() {
        if (QhTalkService.getInstance() != null) {
            try {
                QhTalkService.getInstance().unregisterConnectionListener(FConnectionListener);
            } catch (Exception exc) {

            }
        }
    }

    /**
     * Ignored after logout. Otherwise it tears the connection down and starts a new login thread
     * with the saved credentials and server fields.
     */
    public void reconnect() {
        if (!mIsLogout) {
            shutdownXMPPConnection();
            initXMPPTask();
        }
    }

    /**
     * Order matters: automatic reconnection is disabled before instantShutdown, so
     * ReconnectionManager does not bring back the connection being dropped.
     */
    private void shutdownXMPPConnection() {
        if (mXMPPConnection != null) {
            try {
                PingManager.getInstanceFor(mXMPPConnection).unregisterPingFailedListener(pingFailedListener);
            } catch (Exception ignored) {

            }
            ReconnectionManager.getInstanceFor(mXMPPConnection).disableAutomaticReconnection();
            // instantShutdown closes the connection at once, without the graceful stream close
            // that disconnect performs.
            mXMPPConnection.instantShutdown();
            mXMPPConnection = null;
            // mIsLogout is set only when there was a connection to shut down. A call with no
            // connection leaves it as it was.
            mIsLogout = true;

        }
    }

    /**
     * Reports the outcome of each login attempt. Receivers read isLoginSuccess and UserToken,
     * which carries whatever mToken holds when this is sent.
     */
    void sendLoginBroadcast(boolean isLoginSuccess) {
        Intent intent = new Intent("qhtalk_is_login_success");
        intent.putExtra("isLoginSuccess", isLoginSuccess);
        intent.putExtra("UserToken", mToken);
        sendBroadcast(intent);
    }

    /**
     * True only for the same non-empty username with a connected and authenticated session.
     * Example: a live session for alice answers false for bob or for an empty name.
     */
    public boolean IsServerConnected(String username) {
        return !TextUtils.isEmpty(username) && mUserName.equals(username) && mXMPPConnection != null && mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated();
    }


    private String mToken = null;

    /**
     * Replaces the action used when push messages are relayed by ProcessBroadcastReceiver. It
     * takes effect for the next push that arrives.
     */
    public void setPushBroadcastAction(String broadcastAction) {
        FPushBroadcastAction = broadcastAction;
    }

// 消息转发

    /**
     * @param name      名字
     * @param from      发送者
     * @param to        接收者
     * @param link      链接
     * @param extension 扩展名
     * @param size      大小
     * @param mediaType 类型
     *                  {
     *                  Text : 文本
     *                  Location : 位置
     *                  Image : 图片，Voice :声音，Video : 视频,
     *                  File : 文件
     *                  }
     */
    public void ForwardRemoteFile(String name, String from, String to, String link, String extension, String size, String mediaType) {
        // Re-sends a file that has already been uploaded, using its link. Nothing is stored
        // locally, no send type is set, and the session is the recipient.
        QhMediaIQ mediaIQ = new QhMediaIQ();
        // The stanza id is a random UUID with its hyphens removed, which gives 32 hex characters.
        // SendText, SendVoice, SendShare and the upload-based SendFile use the same form.
        mediaIQ.setStanzaId(java.util.UUID.randomUUID().toString().replace("-", ""));
        mediaIQ.setFrom(from);
        mediaIQ.setTo(to);
        mediaIQ.setSession(to);
        mediaIQ.setType(IQ.Type.set);
        mediaIQ.setMediatype(mediaType);
        mediaIQ.setLink(link);
        mediaIQ.setName(name);
        mediaIQ.setExtension(extension);
        mediaIQ.setSize(size);
        mediaIQ.setTime(QhDateUtils.FormatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));

        // getInstance().Send drops the stanza when there is no authenticated session.
        getInstance().Send(mediaIQ);
    }

    /**
     * Checks the session only. Senders below also ask QhNetUtils about the device network before
     * they send.
     */
    public boolean isOnline() {
        return mXMPPConnection != null && mXMPPConnection.isAuthenticated();
    }

    /**
     * Entry point for other components. It packs the three extras that onStartCommand expects. A
     * start refused by the platform, for example from the background, is caught and only printed.
     */
    public static void LaunchTalkService(Context context, String username, String password, String broadcastaction) {

        Log.i("LaunchTalkService", "LaunchTalkService");
        Intent intent = new Intent(context, QhTalkService.class);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("broadcastaction", broadcastaction);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {

            context.startService(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Dispatches on the action using a case-insensitive compare. Actions that are not listed fall
     * through with no effect. Branches read extras without null checks, so senders must supply
     * every extra a branch uses.
     */
    private void ProcessBroadcastReceiver(Context context, Intent intent) {

        if (intent.getAction().equalsIgnoreCase("qhtalk_video_call_in")) {

            QhMediaIQ mediaIQ = (QhMediaIQ) intent.getExtras().getParcelable("object");

            {
                String identiy;
                if (mediaIQ.getSendType() == SendType.GroupChat) {
                    identiy = mediaIQ.getIdentity();
                } else {
                    identiy = mediaIQ.getTo();
                }

                String session;
                if (mediaIQ.getSendType() == SendType.GroupChat) {
                    session = mediaIQ.getTo();
                } else {
                    session = mediaIQ.getFrom();
                }

            }

        } else if (intent.getAction().equalsIgnoreCase("qhtalk_push_in")) {//推送

            // Push params must be a JSON object with a boolean isShow, and the push is relayed
            // only when it is true. Bad JSON or a missing key throws inside the try and the push
            // is dropped, so {"isShow":false} and {} both send nothing.
            QhPushIQ pushIQ = intent.getParcelableExtra("object");
            if (pushIQ.getProtocol() != null) {
                String params = pushIQ.getParams();
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    boolean isShow = jsonObject.getBoolean("isShow");
                    if (isShow) {

                        // excludeFieldsWithoutExposeAnnotation serializes only fields marked
                        // @Expose, so the relayed JSON holds just those fields of the IQ.
                        Gson gson = new GsonBuilder()
                                .excludeFieldsWithoutExposeAnnotation()
                                .create();

                        Intent sendIntent = new Intent(FPushBroadcastAction);
                        sendIntent.putExtra("msg", gson.toJson(pushIQ));
                        sendBroadcast(sendIntent);

                    }
                } catch (Exception ignored) {

                }


            }


        } else {
            if (intent.getAction().equalsIgnoreCase("qhtalk_media_message_in")) {

                QhMediaIQ mediaIQ = (QhMediaIQ) intent.getExtras().getParcelable("object");

                try {

                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();

                    // FBroadcastAction comes from the last start intent, and setPackage keeps this
                    // relay inside the app.
                    Intent sendIntent = new Intent(FBroadcastAction);
                    sendIntent.setPackage(getApplication().getPackageName());
                    sendIntent.putExtra("msg", gson.toJson(mediaIQ));
                    sendBroadcast(sendIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (intent.getAction().equalsIgnoreCase("qhtalk_signalling")) {
                // Only VideoOffer opens the call screen. VideoActivity starts as the callee, with
                // Self taken from To and Other from From, both cut to bare JIDs, and OtherName
                // from the local part. FLAG_ACTIVITY_NEW_TASK is required to start an activity
                // from a service.
                if (intent.getStringExtra("Action").equals("VideoOffer")) {
                    Intent videoIntent = new Intent(this, VideoActivity.class);
                    videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    videoIntent.putExtra("IsSender", false);
                    videoIntent.putExtra("Self", JidUtils.parseBareJid(intent.getStringExtra("To")));
                    videoIntent.putExtra("Other", JidUtils.parseBareJid(intent.getStringExtra("From")));
                    videoIntent.putExtra("OtherName", JidUtils.parseLocalpart(intent.getStringExtra("From")));
                    startActivity(videoIntent);
                }
            } else if (intent.getAction().equalsIgnoreCase("videoconferenceoffer")) {
                // Each call-control action maps to one IceLink sender, using the from and to
                // extras as given.
                SendVideoConferenceOffer(intent.getStringExtra("from"), intent.getStringExtra("to"));
            } else if (intent.getAction().equalsIgnoreCase("videoconferencecancel")) {
                CancelVideoChatOffer(intent.getStringExtra("from"), intent.getStringExtra("to"));
            } else if (intent.getAction().equalsIgnoreCase("videorefuseoffer")) {
                RefuseVideoChatOffer(intent.getStringExtra("from"), intent.getStringExtra("to"), intent.getStringExtra("reason"));
            } else if (intent.getAction().equalsIgnoreCase("videoconferencefinish")) {
                SendConferenceFinish(intent.getStringExtra("from"), intent.getStringExtra("to"));
            } else if (intent.getAction().equalsIgnoreCase("videochatsingning")) {
                // Forwards the signalling JSON untouched. isbiz defaults to true when the extra is
                // missing.
                SendSignalling(intent.getStringExtra("from"), intent.getStringExtra("to"), intent.getStringExtra("json"), intent.getBooleanExtra("isbiz", true));
            } else if (intent.getAction().equalsIgnoreCase("notifyconnecttimeout")) {
                // Call outcome notices all go through the SaveMsgOf methods with MediaType.Video.
                // Each one stores a row and broadcasts it.
                String user = intent.getStringExtra("self");
                String identity = intent.getStringExtra("other");
                String date = intent.getStringExtra("date");
                SaveMsgOfTimeOut(user, identity, MediaType.Video, date);
            } else if (intent.getAction().equalsIgnoreCase("notifycanceled")) {
                String user = intent.getStringExtra("self");
                String identity = intent.getStringExtra("other");
                boolean isComing = intent.getBooleanExtra("iscoming", false);
                String date = intent.getStringExtra("date");
                SaveMsgOfCancel(user, identity, MediaType.Video, isComing, date);
            } else if (intent.getAction().equalsIgnoreCase("notifyrefused")) {
                String user = intent.getStringExtra("self");
                String identity = intent.getStringExtra("other");
                boolean isComing = intent.getBooleanExtra("iscoming", false);
                String reason = intent.getStringExtra("reason");
                String date = intent.getStringExtra("date");
                SaveMsgOfRefuse(user, identity, MediaType.Video, isComing, reason, date);
            } else if (intent.getAction().equalsIgnoreCase("notifyfinish")) {
                String user = intent.getStringExtra("self");
                String identity = intent.getStringExtra("other");
                boolean isComing = intent.getBooleanExtra("iscoming", false);
                String duration = intent.getStringExtra("duration");
                String date = intent.getStringExtra("date");
                SaveMsgOfFinish(user, identity, MediaType.Video, isComing, duration, date);
            } else if (intent.getAction().equalsIgnoreCase("heqia.action.share_app")) {

                String user = intent.getStringExtra("self");
                // Recipients come from the others extra as a comma-separated list, and empty
                // entries are skipped. Example: "a@x,,b@x" sends two shares that use the same
                // date.
                String identity = intent.getStringExtra("others");
                String date = intent.getStringExtra("date");

                String appId = intent.getStringExtra("appId");
                String appName = intent.getStringExtra("name");
                String appIcon = intent.getStringExtra("icon");
                String appTitle = intent.getStringExtra("title");
                String appContent = intent.getStringExtra("content");
                String appImage = intent.getStringExtra("image");
                String appArgs = intent.getStringExtra("args");

                String[] split = identity.split(",");
                for (String to : split) {
                    if (!TextUtils.isEmpty(to)) {
                        SendShare(user, to, date, appId, appName, appIcon, appTitle, appContent, appImage, appArgs);
                    }
                }


            } else if (intent.getAction().equalsIgnoreCase("send_chat_image")) {
                String from = intent.getStringExtra("self");
                String to = intent.getStringExtra("others");

                Uri uri = intent.getParcelableExtra("uri");
                // String.split drops trailing empty strings, so "a@x," yields one element and
                // takes the single-recipient path. Two or more elements go through the array
                // overload, which uploads once and sends to each recipient.
                String[] toArray = to.split(",");

                if (toArray.length == 1) {
                    SendImage(uri, from, toArray[0], null);
                } else {
                    SendImage(uri, from, toArray, null);
                }

            } else if (intent.getAction().equalsIgnoreCase("send_chat_file")) {

                String from = intent.getStringExtra("self");
                String to = intent.getStringExtra("others");

                Uri uri = intent.getParcelableExtra("uri");
                String[] toArray = to.split(",");

                // Used as the display name of the file. When it is empty, the name is taken from
                // the file path after upload.
                String name = intent.getStringExtra("name");

                if (toArray.length == 1) {
                    SendFile(uri, name, from, toArray[0], false, null);
                } else {
                    SendFile(uri, name, from, toArray, false, null);
                }

            } else if (intent.getAction().equalsIgnoreCase("send_chat_text")) {
                String from = intent.getStringExtra("self");
                String others = intent.getStringExtra("others");
                String text = intent.getStringExtra("text");

                String[] split = others.split(",");

                // One timestamp is taken before the loop, so every recipient's row and stanza
                // carry the same date.
                String date = QhDateUtils.FormatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                for (String to : split) {
                    if (!TextUtils.isEmpty(to)) {
                        SendText(from, to, text, date);
                    }
                }

            }

        }

    }


    /**
     * The action list must match the branches in ProcessBroadcastReceiver. An action handled there
     * but not added here is never delivered to it.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("qhtalk_media_message_in");
        intentFilter.addAction("qhtalk_push_in");

        intentFilter.addAction("qhtalk_video_call_in");

        //点对点音视频
        intentFilter.addAction("qhtalk_signalling");
        intentFilter.addAction("videochatsingning");
        intentFilter.addAction("videoconferenceoffer");
        intentFilter.addAction("videoconferencecancel");
        intentFilter.addAction("videorefuseoffer");
        intentFilter.addAction("videoconferencefinish");

        //通知
        intentFilter.addAction("notifyconnecttimeout");
        intentFilter.addAction("notifycanceled");
        intentFilter.addAction("notifyrefused");
        intentFilter.addAction("notifyfinish");

        //分享
        intentFilter.addAction("heqia.action.share_app");

        //发送消息
        intentFilter.addAction("send_chat_image");
        intentFilter.addAction("send_chat_file");
        intentFilter.addAction("send_chat_text");

        intentFilter.setPriority(500);
        registerAppReceiver(receiver, intentFilter);
    }

    private void registerAppReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it. On older versions, senders must hold HqActions.BROADCAST_PERMISSION instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter, HqActions.BROADCAST_PERMISSION, null);
        }
    }

    private BroadcastReceiver receiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // abortBroadcast stops lower-priority receivers only during ordered
                        // delivery, and the try guards the call for plain broadcasts. Processing
                        // runs in either case.
                        abortBroadcast();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    ProcessBroadcastReceiver(context, intent);
                }
            };


    /**
     * Maps a media type to a bracketed placeholder used as notification text. Text messages get
     * their emoji tokens replaced, and any type not listed yields an empty string.
     */
    public static String getNotifyContent(Context context, QhMediaIQ mediaBody) {

        String notifyContent = "";
        if (mediaBody.getMediatype().equals(MediaType.Image)) {
            notifyContent = "[图片]";
        } else if (mediaBody.getMediatype().equals(MediaType.Voice)) {
            notifyContent = "[语音]";
        } else if (mediaBody.getMediatype().equals(MediaType.Video)) {
            notifyContent = "[视频聊天]";
        } else if (mediaBody.getMediatype().equals(MediaType.File)) {
            notifyContent = "[文件]";
        } else if (mediaBody.getMediatype().equals(MediaType.Location)) {
            notifyContent = "[位置]";
        } else if (mediaBody.getMediatype().equals(MediaType.DocShare)) {
            notifyContent = "[文档分享]";
        } else if (mediaBody.getMediatype().equals(MediaType.Share)) {
            notifyContent = "[分享]";
        } else if (mediaBody.getMediatype().equals(MediaType.Text)) {

            String msg = mediaBody.getMessage();
            notifyContent = getEmojiMsg(context, msg);
        }
        return notifyContent;
    }

    /**
     * Copies the text between matches unchanged and replaces each token found in MapEmoji with its
     * mapped value, keeping unknown tokens. Example: "hi[emoji3]!" with [emoji3] mapped to X gives
     * "hiX!". "[emoji0]" is never matched, because the first digit must be 1 to 9.
     */
    private static String getEmojiMsg(Context context, String bodyMsg) {
        StringBuilder stringBuilder = new StringBuilder();
        Pattern p = Pattern.compile("\\[emoji[1-9][0-9]*\\]"); // 正则表达式
        Matcher m = p.matcher(bodyMsg);
        int index = 0;
        while (m.find()) {

            if (m.start() > index)
                stringBuilder.append(bodyMsg.substring(index, m.start()));

            String emoji = bodyMsg.substring(m.start(), m.end());
            // The map is read only when the first token is found. If that read gives null, the
            // next token tries again.
            if (MapEmoji == null) {
                MapEmoji = PreferencesUtils.getSharePreMap(context, "emojis");
            }
            if (MapEmoji != null && MapEmoji.containsKey(emoji)) {
                stringBuilder.append(MapEmoji.get(emoji));

            } else {
                stringBuilder.append(emoji);
            }
            index = m.end();
        }
        // Appends the rest of the text after the last match, so text without tokens is returned
        // unchanged.
        stringBuilder.append (bodyMsg.substring(index));

        return stringBuilder.toString();
    }


    /**
     * The same instance is registered in loginXMPP and removed before a re-login and at shutdown,
     * so unregistering depends on this exact object.
     */
    private PingFailedListener pingFailedListener = new PingFailedListener() {
        @Override
        public void pingFailed() {

        }
    };

    /**
     * Only logs arrivals of qhtalk_media_message_in and takes no other action.
     */
    private BroadcastReceiver testReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("qhtalk_media_message_in")) {
                Log.i("testReceiver", "收到通知:qhtalk_media_message_in");
            }

        }
    };

    /**
     * Audio and video offers differ only in the action type. Neither checks the session itself;
     * both rely on Send(Stanza), which drops them when offline.
     */
    public void SendAudioConferenceOffer(String from, String to) {
        QhIceLinkIQ iceLinkIQ = new QhIceLinkIQ();
        iceLinkIQ.setFrom(from);
        iceLinkIQ.setTo(to);
        iceLinkIQ.setAction(IceLinkActionType.AudioOffer);

        Send(iceLinkIQ);
    }

    public void SendVideoConferenceOffer(String from, String to) {
        QhIceLinkIQ iceLinkIQ = new QhIceLinkIQ();
        iceLinkIQ.setFrom(from);
        iceLinkIQ.setTo(to);
        iceLinkIQ.setAction(IceLinkActionType.VideoOffer);

        Send(iceLinkIQ);
    }

    public void CancelVideoChatOffer(String from, String to) {
        QhIceLinkIQ iceLinkIQ = new QhIceLinkIQ();
        iceLinkIQ.setFrom(from);
        iceLinkIQ.setTo(to);

        iceLinkIQ.setAction(IceLinkActionType.Cancel);
        Send(iceLinkIQ);
    }

    /**
     * Unlike the other IceLink senders, this checks the session before building the stanza. The
     * reason string travels with the refusal.
     */
    public void RefuseVideoChatOffer(String from, String to, String reason) {
        if (mXMPPConnection != null && mXMPPConnection.isAuthenticated()) {
            QhIceLinkIQ iceLinkIQ = new QhIceLinkIQ();
            iceLinkIQ.setFrom(from);
            iceLinkIQ.setTo(to);
            iceLinkIQ.setAction(IceLinkActionType.Refuse);
            iceLinkIQ.setReason(reason);

            Send(iceLinkIQ);
        }
    }

    /**
     * isbiz is stored in IsOfferAnwser, and json is passed through untouched as the signalling
     * payload.
     */
    public void SendSignalling(String user, String identity, String json, boolean isbiz) {

        QhIceLinkIQ iceLinkRequest = new QhIceLinkIQ();
        iceLinkRequest.setFrom(user);
        iceLinkRequest.setTo(identity);
        iceLinkRequest.setAction(IceLinkActionType.Signalling);
        iceLinkRequest.setIsOfferAnwser(isbiz);
        iceLinkRequest.setJsonData(json);
        Send(iceLinkRequest);
    }

    public void SendConferenceFinish(String user, String identity) {
        QhIceLinkIQ iceLinkRequest = new QhIceLinkIQ();
        iceLinkRequest.setFrom(user);
        iceLinkRequest.setTo(identity);
        iceLinkRequest.setAction(IceLinkActionType.Finish);
        // Finish always carries a fixed Chinese reason text telling the other side that the
        // session was ended.
        iceLinkRequest.setReason("对方结束会话");

        Send(iceLinkRequest);
    }

    /**
     * Records an unanswered call. The row is always outgoing and read, with a fixed no-answer
     * text. The id returned by insert is set on the object before it is broadcast as
     * qhtalk_multi_media_message.
     */
    public void SaveMsgOfTimeOut(String user, String identity, String mediaType, String date) {

        //保存消息
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setFromUser(user);
        chatMsg.setOwner(user);
        chatMsg.setSession(identity);
        chatMsg.setType(mediaType);
        chatMsg.setIsComing(0);
        chatMsg.setMessage("对方无应答");
        chatMsg.setDate(date);
        chatMsg.setIsReaded("1");
        chatMsg.setMsgId(msgDao.insert(chatMsg));

        sendMultiMsgBroadcast(chatMsg);
    }

    public void SaveMsgOfCancel(String user, String identity, String mediaType, boolean iscoming, String date) {

        //保存消息
        ChatMsg chatMsg = new ChatMsg();
        // For an incoming call the remote party is the sender, and for an outgoing call the local
        // user is. Owner is the local user in both cases.
        String sender = (iscoming) ? identity : user;
        chatMsg.setFromUser(sender);
        chatMsg.setOwner(user);
        chatMsg.setSession(identity);
        chatMsg.setType(mediaType);
        chatMsg.setIsComing(iscoming ? 1 : 0);
        chatMsg.setMessage(iscoming ? "对方已取消" : "已取消");
        chatMsg.setDate(date);
        chatMsg.setIsReaded("1");
        chatMsg.setMsgId(msgDao.insert(chatMsg));


        sendMultiMsgBroadcast(chatMsg);
    }


    public void SaveMsgOfRefuse(String user, String identity, String mediaType, boolean iscoming, String date) {
        // Delegates with an empty reason, which selects the default refusal text.
        SaveMsgOfRefuse(user, identity, mediaType, iscoming, "", date);
    }

    public void SaveMsgOfRefuse(String user, String identity, String mediaType, boolean iscoming, String reason, String date) {

        //保存消息
        ChatMsg chatMsg = new ChatMsg();
        String sender = (iscoming) ? identity : user;
        chatMsg.setFromUser(sender);
        chatMsg.setOwner(user);
        chatMsg.setSession(identity);
        chatMsg.setType(mediaType);
        chatMsg.setIsComing(iscoming ? 1 : 0);
        // With no reason, an incoming call gives the text for a refusal by the local user, and an
        // outgoing call gives the text for a refusal by the other party. A non-empty reason
        // replaces both.
        if (TextUtils.isEmpty(reason)) {
            chatMsg.setMessage(iscoming ? "已拒绝" : "对方已拒绝");
        } else {
            chatMsg.setMessage(reason);
        }
        chatMsg.setDate(date);
        chatMsg.setIsReaded("1");
        chatMsg.setMsgId(msgDao.insert(chatMsg));

        sendMultiMsgBroadcast(chatMsg);

    }


    public void SaveMsgOfFinish(String user, String identity, String mediaType, boolean iscoming, String duration, String date) {

        //保存消息
        ChatMsg chatMsg = new ChatMsg();
        String sender = (iscoming) ? identity : user;
        chatMsg.setFromUser(sender);
        chatMsg.setOwner(user);
        chatMsg.setSession(identity);
        chatMsg.setType(mediaType);
        // The duration is kept in the file-size column and also appended to the label. Example:
        // Video with "05:12" gives 通话时长05:12; DocShare uses 分享时长 and Board uses 共享时长 as the prefix
        // instead.
        chatMsg.setFileSize(duration);
        chatMsg.setIsComing(iscoming ? 1 : 0);
        String duration_txt = "通话时长";
        if (mediaType.equals(MediaType.DocShare)) {
            duration_txt = "分享时长";
        } else if (mediaType.equals(MediaType.Board)) {
            duration_txt = "共享时长";
        }
        chatMsg.setMessage(duration_txt + duration);
        chatMsg.setDate(date);
        chatMsg.setIsReaded("1");
        chatMsg.setMsgId(msgDao.insert(chatMsg));

        sendMultiMsgBroadcast(chatMsg);

    }

    /**
     * Builds the local row and the stanza side by side. It sends only when both the device network
     * and the session are up, and stores the row either way.
     */
    public void SendText(String from, String to, String message, String date) {

        //保存消息
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setFromUser(from);
        chatMsg.setOwner(from);
        chatMsg.setSession(to);
        chatMsg.setType(MediaType.Text);
        chatMsg.setMessage(message);
        chatMsg.setIsComing(0);
        chatMsg.setDate(date);
        chatMsg.setIsReaded("1");

        //发送消息
        QhMediaIQ mediaIQ = new QhMediaIQ();
        mediaIQ.setStanzaId(UUID.randomUUID().toString().replace("-", ""));
        mediaIQ.setFrom(from);
        mediaIQ.setTo(to);
        mediaIQ.setType(IQ.Type.set);
        mediaIQ.setSendType(to.contains("@muc.") ? SendType.GroupChat : SendType.Normal);
        mediaIQ.setMediatype(MediaType.Text);
        mediaIQ.setMessage(message);
        mediaIQ.setTime(date);

        if (QhNetUtils.IsNetworkConnected(mInstance) && isOnline()) {
            Send(mediaIQ);
        } else {
            // Bak1 "false" marks a message that was never handed to the connection. It stays unset
            // when a send was attempted.
            chatMsg.setBak1("false");
        }

        // The insert comes after the send attempt. Its id travels with the stanza in
        // qhtalk_media_message_out so listeners can link the two. The session is set after
        // sending, only for the broadcast copy.
        long msgId = msgDao.insert(chatMsg);
        mediaIQ.setSession(chatMsg.getSession());
        sendMsgOutBroadcast(msgId, mediaIQ);
    }

    /**
     * Stores the row first to get an id, then uploads the recording. The remote link is recorded
     * and the stanza sent only after a successful upload. With no resource server or a missing
     * file, the row stays stored and nothing is uploaded or sent.
     */
    public void SendVoice(String user, String identity, String filepath, String duration, String date) {
        String resourceserver = PreferencesUtils.getSharePreStr(this, "resourceserver");
        // The upload URL is the saved resource server value with ?t=Voice appended, which tells
        // the server the media type.
        String voiceResourceServer = resourceserver + "?t=Voice";
        //保存消息
        final ChatMsg chatMsg = new ChatMsg();
        chatMsg.setFromUser(user);
        chatMsg.setOwner(user);
        chatMsg.setSession(identity);
        chatMsg.setType(MediaType.Voice);

        chatMsg.setFileSize(duration);
        chatMsg.setFileLocal(filepath);
        chatMsg.setIsComing(0);
        chatMsg.setDate(date);
        chatMsg.setIsReaded("1");

        chatMsg.setMsgId(msgDao.insert(chatMsg));
        //上传语音
        File file = new File(filepath);
        if (!TextUtils.isEmpty(resourceserver) && file.exists()) {
            new FileUploadService(new AsyncResult() {
                @Override
                public void onProgressUpdate(Integer integer) {

                }

                @Override
                public void processFinish(Object o) {
                    // A failed upload is only logged. The row keeps its local path with no network
                    // link, and no out broadcast is sent.
                    if (o == null) {
                        Log.e("FileUploadService", "上传语音文件失败！");
                    } else {
                        UploadMediaResult uploadResult = (UploadMediaResult) o;
                        chatMsg.setFileNet(uploadResult.getFileAddress());

                        // Updates the row saved before the upload with the network address, so the
                        // stored message and the sent stanza share one link.
                        int updateFileInfo = msgDao.updateFileInfo(chatMsg);

                        QhMediaIQ mediaIQ = new QhMediaIQ();
                        mediaIQ.setStanzaId(UUID.randomUUID().toString().replace("-", ""));
                        mediaIQ.setFrom(user);
                        mediaIQ.setTo(identity);
                        mediaIQ.setType(IQ.Type.set);
                        mediaIQ.setMediatype(MediaType.Voice);
                        mediaIQ.setLink(uploadResult.getFileAddress());
                        // The duration travels in the stanza's size field, matching how the row
                        // stores it in its file-size column.
                        mediaIQ.setSize(duration);
                        mediaIQ.setTime(chatMsg.getDate());
                        Send(mediaIQ);

                        mediaIQ.setSession(chatMsg.getSession());
                        sendMsgOutBroadcast(chatMsg.getMsgId(), mediaIQ);

                    }
                }
            }).execute(voiceResourceServer, filepath);
        }
    }


    /**
     * The body is a JSON string built by format. Example: lat 31.2 and lon 121.5 give
     * {"lat":"31.2","lon":"121.5"}. The date here uses yyyy/MM/dd, and the coordinates also go
     * into the stanza's own lat and lon fields.
     */
    public void SendLocation(String user, String identity, String lat, String lon) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String body = String.format("{\"lat\":\"%s\",\"lon\":\"%s\"}", lat, lon);
        //保存消息
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setFromUser(user);
        chatMsg.setOwner(user);
        chatMsg.setSession(identity);
        chatMsg.setType("Location");
        chatMsg.setMessage(body);
        chatMsg.setIsComing(0);
        chatMsg.setDate(sdf.format(new Date()));
        chatMsg.setIsReaded("1");

        //发送消息
        QhMediaIQ mediaIQ = new QhMediaIQ();
        mediaIQ.setFrom(user);
        mediaIQ.setTo(identity);
        mediaIQ.setType(IQ.Type.set);
        mediaIQ.setMediatype("Location");
        mediaIQ.setTime(chatMsg.getDate());
        mediaIQ.setLon(lon);
        mediaIQ.setLat(lat);

        if (QhNetUtils.IsNetworkConnected(mInstance) && isOnline()) {
            Send(mediaIQ);
        } else {
            chatMsg.setBak1("false");
        }

        long msgId = msgDao.insert(chatMsg);
        mediaIQ.setSession(chatMsg.getSession());
        sendMsgOutBroadcast(msgId, mediaIQ);
    }

    /**
     * Images are sent as files with an empty display name and isImage set to true, which selects
     * the Image upload type and MediaType.Image.
     */
    public void SendImage(Uri uri, String from, String identity, AsyncResult asyncResult) {
        SendFile(uri, "", from, identity, true, asyncResult);
    }

    private void SendImage(Uri uri, String from, String[] identities, AsyncResult asyncResult) {
        SendFile(uri, "", from, identities, true, asyncResult);
    }

    /**
     * Resolves the Uri to a path, uploads the file, and after success stores and sends one
     * message. A Uri with no path, an empty resource server or a missing file returns without
     * calling the caller's callback.
     */
    public void SendFile(Uri uri, final String name, final String from, final String identity, boolean isImage, final AsyncResult asyncResult) {

        //获取文件路径
        final String filepath = QhUriUtils.getFilePathFromUri(mInstance, uri);
        if (filepath == null) return;
        final File file = new File(filepath);
        //文件服务器地址
        String resourceserver = PreferencesUtils.getSharePreStr(mInstance, "resourceserver");
        //拼接发送连接串
        if (!resourceserver.equalsIgnoreCase("") && file.exists()) {

            String uploadUrl = resourceserver + "?t=" + (isImage ? "Image" : "File");
            new FileUploadService(new AsyncResult() {
                @Override
                public void onProgressUpdate(Integer integer) {
                    // Progress and the final result go to the caller's callback before this class
                    // acts, so the caller also sees a failed upload, which arrives as null.
                    if (asyncResult != null) {
                        asyncResult.onProgressUpdate(integer);
                    }
                }

                @Override
                public void processFinish(Object o) {
                    if (asyncResult != null) {
                        asyncResult.processFinish(o);
                    }
                    if (o != null) {
                        UploadMediaResult uploadResult = (UploadMediaResult) o;
                        // Only a non-null result, which is an UploadMediaResult, leads to storing
                        // and sending. The media type follows isImage.
                        SendFile(uploadResult, name, from, identity, filepath, (isImage) ? MediaType.Image : MediaType.File);
                    }
                }
            }).execute(uploadUrl, filepath);
        }
    }

    /**
     * Same flow as the single-recipient overload, but one upload serves all recipients. After
     * success, one row and one stanza are produced for each identity.
     */
    private void SendFile(Uri uri, final String name, final String from, final String[] identities, boolean isImage, final AsyncResult asyncResult) {

        //获取文件路径
        final String filepath = QhUriUtils.getFilePathFromUri(mInstance, uri);
        if (filepath == null) return;
        final File file = new File(filepath);
        //文件服务器地址
        String resourceserver = PreferencesUtils.getSharePreStr (mInstance, "resourceserver");
        //拼接发送连接串
        if (!resourceserver.equalsIgnoreCase("") && file.exists()) {

            String uploadUrl = resourceserver + "?t=" + (isImage ? "Image" : "File");
            new FileUploadService(new AsyncResult() {
                @Override
                public void onProgressUpdate(Integer integer) {
                    if (asyncResult != null) {
                        asyncResult.onProgressUpdate(integer);
                    }
                }

                @Override
                public void processFinish(Object o) {
                    if (asyncResult != null) {
                        asyncResult.processFinish(o);
                    }
                    if (o != null) {
                        UploadMediaResult uploadResult = (UploadMediaResult) o;
                        // Each recipient gets its own row, date and stanza id, but all of them
                        // share the uploaded link and size.
                        for (final String identity : identities) {

                            SendFile(uploadResult, name, from, identity, filepath, (isImage) ? MediaType.Image : MediaType.File);

                        }
                    }
                }
            }).execute(uploadUrl, filepath);
        }
    }

    /**
     * Runs only after a successful upload. The row is stored with both paths, Bak1 "true" and
     * transfer status 2, then the stanza is sent. No out broadcast is raised here.
     */
    private void SendFile(UploadMediaResult uploadResult, String name, String from, String identity, String filepath, String mediaType) {
        String fileUrl = uploadResult.getFileAddress();
        String fileSize = uploadResult.getSize();

        //保存消息
        ChatMsg chatMsg = new ChatMsg();
        String date = QhDateUtils.FormatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        chatMsg.setFromUser(from);
        chatMsg.setOwner(from);
        chatMsg.setSession(identity);
        chatMsg.setType(mediaType);
        chatMsg.setFileLocal(filepath);
        chatMsg.setFileNet(fileUrl);
        // A blank name falls back to the file name QhFileUtils takes from the path. The extension
        // is always taken from the path.
        if (!TextUtils.isEmpty(name)) {
            chatMsg.setName(name);
        } else {
            chatMsg.setName(QhFileUtils.getFileName(filepath));
        }
        chatMsg.setFileExtension(QhFileUtils.getExtensionName(filepath));
        // The size comes from the upload result, not from the local file.
        chatMsg.setFileSize(fileSize);
        chatMsg.setIsComing(0);
        chatMsg.setDate(date);
        chatMsg.setIsReaded("1");
        chatMsg.setBak1("true");
        chatMsg.setFileTransferStatus(2);
        msgDao.insert(chatMsg);

        //发送消息
        QhMediaIQ mediaIQ = new QhMediaIQ();
        mediaIQ.setStanzaId(UUID.randomUUID().toString().replace("-", ""));
        mediaIQ.setFrom(from);
        mediaIQ.setTo(identity);
        mediaIQ.setSession(chatMsg.getSession());
        mediaIQ.setType(IQ.Type.set);
        mediaIQ.setMediatype(mediaType);
        mediaIQ.setLink(fileUrl);
        mediaIQ.setName(chatMsg.getName());
        mediaIQ.setExtension(chatMsg.getFileExtension());
        mediaIQ.setSize(chatMsg.getFileSize());
        mediaIQ.setTime(chatMsg.getDate());
        getInstance().Send(mediaIQ);
    }


    /**
     * Copies the named app database to backupname.db in the external storage root and overwrites
     * any earlier copy. Every error, and storage that cannot be written, ends the method without
     * notice.
     */
    public void exportDatabse(String databaseName) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // File collapses the doubled slashes, so with the data directory /data this
                // resolves to /data/data/<package>/databases/<name>.
                String currentDBPath = "//data//" + getPackageName() + "//databases//" + databaseName;
                String backupDBPath = "backupname.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    // transferFrom copies src.size() bytes starting at position 0. The finally
                    // block closes both channels even when the copy throws.
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = null;
                    try {
                        dst = new FileOutputStream(backupDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        src.close();
                        if (dst != null)
                            dst.close();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Carries the parcelable stanza and the id of the local row, so a receiver can match the sent
     * message to its stored copy.
     */
    private void sendMsgOutBroadcast(long msgId, QhMediaIQ mediaIQ) {
        Intent intent = new Intent("qhtalk_media_message_out");
        intent.putExtra("object", mediaIQ);
        intent.putExtra("msgId", msgId);
        sendBroadcast(intent);
    }

    /**
     * Carries the whole ChatMsg, including the id when the caller set it from insert.
     */
    private void sendMultiMsgBroadcast(ChatMsg msg) {
        Intent intent = new Intent("qhtalk_multi_media_message");
        intent.putExtra("msg", msg);
        sendBroadcast(intent);
    }



    /**
     * Follows the same store-and-send pattern as SendText. The app card fields are copied into
     * both the row and the stanza, with the content text going to the row's message column.
     */
    public void SendShare(String self, String other, String date, String appId, String name, String icon, String title, String content, String image, String args) {
        //保存消息
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setType(MediaType.Share);
        chatMsg.setFromUser(self);
        chatMsg.setOwner(self);
        chatMsg.setSession(other);
        chatMsg.setIsComing(0);
        chatMsg.setDate(date);
        chatMsg.setIsReaded("1");

        chatMsg.setAppId(appId);
        chatMsg.setName(name);
        chatMsg.setAppIcon(icon);
        chatMsg.setAppTitle(title);
        chatMsg.setMessage(content);
        chatMsg.setAppImage(image);
        chatMsg.setAppArgs(args);

        //发送消息
        QhMediaIQ mediaIQ = new QhMediaIQ();
        mediaIQ.setStanzaId(UUID.randomUUID().toString().replace("-", ""));
        mediaIQ.setFrom(self);
        mediaIQ.setTo(other);
        mediaIQ.setTime(date);

        mediaIQ.setType(IQ.Type.set);
        mediaIQ.setSendType(other.contains("@muc.") ? SendType.GroupChat : SendType.Normal);
        mediaIQ.setMediatype(MediaType.Share);


        mediaIQ.setId(appId);
        mediaIQ.setName(name);
        mediaIQ.setIcon(icon);
        mediaIQ.setTitle(title);
        mediaIQ.setContent(content);
        mediaIQ.setImage(image);
        mediaIQ.setArgs(args);

        if (QhNetUtils.IsNetworkConnected(mInstance) && isOnline()) {
            Send(mediaIQ);
        } else {
            chatMsg.setBak1("false");
        }

        long msgId = msgDao.insert(chatMsg);
        mediaIQ.setSession(chatMsg.getSession());
        sendMsgOutBroadcast(msgId, mediaIQ);
    }


    /**
     * Document-share control messages each carry one action string and go out through
     * Send(Stanza). They are dropped when offline, and nothing is stored.
     */
    public void CancelDocShare(String user, String identity) {
        QhDocShareIQ docShareRequest = new QhDocShareIQ();
        docShareRequest.setFrom(user);
        docShareRequest.setTo(identity);
        docShareRequest.setAction("Cancel");

        Send(docShareRequest);


    }


    /**
     * Offer is the only control action that carries the document id. Refuse, Finish, Ready and
     * Answer carry only from and to.
     */
    public void OfferDocShare(String user, String identity, int docId) {

        QhDocShareIQ docShareRequest = new QhDocShareIQ();
        docShareRequest.setFrom(user);
        docShareRequest.setTo(identity);
        docShareRequest.setAction("Offer");

        docShareRequest.setFileId(docId);

        Send(docShareRequest);
    }

    public void RefuseDocShare(String user, String identity) {

        QhDocShareIQ docShareRequest = new QhDocShareIQ();
        docShareRequest.setFrom(user);
        docShareRequest.setTo(identity);
        docShareRequest.setAction("Refuse");

        Send(docShareRequest);

    }

    public void FinishDocShare(String user, String identity) {
        QhDocShareIQ docShareRequest = new QhDocShareIQ();
        docShareRequest.setFrom(user);
        docShareRequest.setTo(identity);
        docShareRequest.setAction("Finish");
        Send(docShareRequest);
    }

    public void ReadyDocShare(String user, String identity) {
        QhDocShareIQ docShareRequest = new QhDocShareIQ();
        docShareRequest.setFrom(user);
        docShareRequest.setTo(identity);
        docShareRequest.setAction("Ready");
        Send(docShareRequest);
    }

    public void AnswerDocShare(String user, String identity) {
        QhDocShareIQ docShareRequest = new QhDocShareIQ();
        docShareRequest.setFrom(user);
        docShareRequest.setTo(identity);
        docShareRequest.setAction("Answer");
        Send(docShareRequest);
    }

    /**
     * 发送音频数据
     *
     * @param user          发送者
     * @param identity      接收者
     * @param pcmDataString 音频数据
     */
    public void SendDocShareVoice(String user, String identity, String pcmDataString, boolean isPlay) {
        // isPlay is stored in the offer-answer flag, and the audio data string goes into the voice
        // JSON field unchanged.
        QhDocShareIQ docShareIceRequest = new QhDocShareIQ();
        docShareIceRequest.setFrom(user);
        docShareIceRequest.setTo(identity);
        docShareIceRequest.setAction("Voice");
        docShareIceRequest.setOfferAnswer(isPlay);
        docShareIceRequest.setVoiceJson(pcmDataString);
        Send(docShareIceRequest);
    }


    /**
     * 显示第几页
     *
     * @param page      页面索引
     * @param pageCount 总页面个数
     */
    public void ShowDocSharePage(String user, String identity, int page, int pageCount) {
        // page and pageCount are sent as given, with no range check made here.
        QhDocShareIQ docShareIceRequest = new QhDocShareIQ();
        docShareIceRequest.setFrom(user);
        docShareIceRequest.setTo(identity);
        docShareIceRequest.setAction("ShowPage");
        docShareIceRequest.setPageCount(pageCount);
        docShareIceRequest.setPage(page);

        Send(docShareIceRequest);
    }

    /**
     * Clear and Undo name only the page they apply to. The receiving side decides what each one
     * affects.
     */
    public void ClearDocNote(String user, String identity, int page) {
        QhDocShareIQ docShareIceRequest = new QhDocShareIQ();
        docShareIceRequest.setFrom(user);
        docShareIceRequest.setTo(identity);
        docShareIceRequest.setPage(page);
        docShareIceRequest.setAction("Clear");

        Send(docShareIceRequest);
    }

    public void UnDoDocNote(String user, String identity, int page) {
        QhDocShareIQ docShareIceRequest = new QhDocShareIQ();
        docShareIceRequest.setFrom(user);
        docShareIceRequest.setTo(identity);
        docShareIceRequest.setPage(page);
        docShareIceRequest.setAction("Undo");
        Send(docShareIceRequest);
    }


    /**
     * The points string is passed unchanged as the line payload for the given page.
     */
    public void DrawLineDocNote(String user, String identity, int page, String points) {
        QhDocShareIQ docShareIceRequest = new QhDocShareIQ();
        docShareIceRequest.setFrom(user);
        docShareIceRequest.setTo(identity);
        docShareIceRequest.setPage(page);
        docShareIceRequest.setAction("Line");
        docShareIceRequest.setLine(points);
        Send(docShareIceRequest);

    }


}
