/*
 * Receives live-class commands from the socket base class and turns them into callbacks on one
 * registered listener, and sends drawing and classroom commands back over the same connection.
 * CommandHandler is the single entry point for incoming data: it maps each command key to a parser
 * that decodes the body with StreamHelper and forwards the result to the listener. Image resources
 * arrive in numbered chunks that are queued in FPageImageResData until the last one lands, and a
 * new-page command empties that queue. Every outgoing Send method goes through SendClientData,
 * which moves the socket write off the Android main thread when called from it.
 */
package com.talrara.microclasslive.classes;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.talrara.microclasslive.socket.QhMicroClassBaseSocket;
import com.melnoto.qhnote.Bean.QhNoteFile;
import com.melnoto.qhnote.Bean.QhNoteLine;
import com.melnoto.qhnote.Bean.QhNoteMeta;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Bean.QhNoteResource;

import g.a.a.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QhMicroClassClient extends QhMicroClassBaseSocket {
    private static final String TAG = QhMicroClassClient.class.getName();
    /**
     * Last class info decoded by ParseClassInfoCmd; stays null until the first class-info command
     * arrives.
     */
    private QhLiveClass FClass = null;

    /**
     * Lock taken when offering chunks in ProcessImageResData and when clearing the queue in
     * RunNewPageCommand.
     */
    private Object FImageLocker = new Object();
    /**
     * Image chunks in arrival order; ProcessImageResData concatenates them in this order when the
     * final channel arrives, so the resource decodes only if the chunks were received in sequence.
     */
    protected ConcurrentLinkedQueue<byte[]> FPageImageResData = new ConcurrentLinkedQueue<byte[]>();
    /**
     * Single callback target; every dispatch checks it for null, so with no listener registered
     * incoming commands are parsed and then dropped.
     */
    protected IQhMicroClassCmdListner FCmdListner;

    /**
     * Sync records keyed by their data value; updateTimeDis toggles entries in and out of this
     * map.
     */
    private ConcurrentHashMap<Integer, QhMicroClassSync> syncDataMap = new ConcurrentHashMap<Integer, QhMicroClassSync>();

    @Override
    public void closeSocket() {
        super.closeSocket();
    }

    /**
     * Decodes the class record, keeps it in FClass, fires the callback matching its status and
     * then reports the class itself. Ready triggers OnNoteReset, InProgess OnFirstPageReady, End
     * OnPlayEnd, and NoClass only the final OnClassInfoChanged. Because getStatus maps unknown
     * codes to Ready, a status of 9 also resets the note. A decode failure is logged and no
     * callback fires.
     */
    private void ParseClassInfoCmd(byte[] ClassInfo)
    {
        ByteArrayInputStream stream = new ByteArrayInputStream(ClassInfo);
        try {
            FClass = QhLiveClass.FromStream(stream);

            switch (QhMicroClassCommon.QhLiveClassStatus.getStatus(FClass.Status)) {
                case End:
                    RunEndCommand();
                    break;
                case InProgess:
                    OnPageReady();
                    break;
                case Ready:
                    OnNoteResetCmd();
                    break;
                default:
                    break;
            }

            if (FCmdListner != null)
                FCmdListner.OnClassInfoChanged(FClass);
        } catch (Exception e) {
            Log.e(TAG, "Received error class info.", e);
        }
    }

    private void ParseLineData(byte[] bytes) {
        // The body must begin with QhNoteLine.linehead; anything else is logged and dropped
        // without calling the listener.
        if (StreamHelper.startsWith(bytes, 0, QhNoteLine.linehead.length, QhNoteLine.linehead)) {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            try
            {
                QhNoteLine Line = QhNoteLine.FromStream(stream);

                // A null line from FromStream is skipped without any callback.
                if (Line != null) {
                    if (FCmdListner != null)
                        FCmdListner.OnPlayLine(Line);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e(TAG, "Error line headflag.");
        }
    }

    /**
     * The body is read as a single int colour; any bytes after it are not read.
     */
    private void ParsePageColorCmd(byte[] bytes) {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try {
            int color = StreamHelper.readInt(stream);

            if (FCmdListner != null)
                FCmdListner.OnPageColorChanged(color);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void ParsePageData(byte[] bytes) {
        // FromStream needs an owning file, so pages are decoded against a throwaway file with
        // empty metadata. The page is announced with OnNewPage and then each of its lines is
        // replayed through OnPlayLine so the listener can redraw it stroke by stroke.
        QhNoteFile file = new QhNoteFile(new QhNoteMeta());
        // A body that does not start with QhNotePage.headflag is logged and ignored.
        if (StreamHelper.startsWith(bytes, 0, QhNotePage.headflag.length, QhNotePage.headflag)) {
            if (StreamHelper.startsWith(bytes, 0, QhNotePage.headflag.length, QhNotePage.headflag)) {
                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                try {
                    QhNotePage Page = QhNotePage.FromStream(file, stream);

                    if (Page != null) {
                        if (FCmdListner != null)
                            FCmdListner.OnNewPage(Page);

                        // Replay every line of the received page
                        for (QhNoteLine line : Page.getLines()) {
                            if (FCmdListner != null)
                                FCmdListner.OnPlayLine(line);
                        }
                    }
                    stream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.e(TAG, "Error page headflag.");
        }
    }

    private void ParseTextMsgData(QhNoteLiveCommandInfo textMsgCmd) {
        // Unlike the other parsers, which take only the body, this one passes both the command
        // header and its body to the message constructor.
        QhNoteLiveTextMsg msg = new QhNoteLiveTextMsg(textMsgCmd.getFHeader(),textMsgCmd.getBody());
        if (FCmdListner != null) {
            FCmdListner.OnTextMsgReceived(msg);
        }
    }

    /**
     * Each body is a channel int, a total-channel int, then a chunk of raw bytes. Every chunk is
     * queued; when channel equals maxChannels the queue is drained in order into one buffer and
     * decoded as a resource. For example, with maxChannels 3, chunks 1 and 2 only queue, and chunk
     * 3 triggers assembly of all three. A body shorter than eight bytes ends in an exception that
     * is printed and dropped.
     */
    private void ProcessImageResData(byte[] Data) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(Data);
            int channel = StreamHelper.readInt(stream);
            int maxChannels = StreamHelper.readInt(stream);

            // Image chunk follows the two int headers
            byte[] imageData = new byte[Data.length - 4 - 4];
            // Offset 8 skips the two four-byte ints already read, matching the length computed
            // above.
            System.arraycopy(Data,8,imageData, 0,imageData.length);

            synchronized (FImageLocker) {
                FPageImageResData.offer(imageData);
            }

            // Only equality with maxChannels is checked; channel numbers are not tested for gaps
            // or order.
            if (channel == maxChannels) {
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                while (FPageImageResData.size() > 0)
                    StreamHelper.writeBytes(imageStream, FPageImageResData.poll());

                imageStream.flush();
                imageStream.close();

                // Ensures the next image starts from an empty queue.
                FPageImageResData.clear();
                ByteArrayInputStream in = new ByteArrayInputStream(imageStream.toByteArray());
                QhNoteResource res = QhNoteResource.FromStream(in);
                // A null resource produces no callback, and the queued chunks are discarded either
                // way.
                if (null != res) {
                    if (FCmdListner != null)
                        FCmdListner.OnGetImageRes(res);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The body holds one string, the accepted user, which is passed to OnAcceptSpeaking; on a read
     * error no callback fires.
     */
    private void RunAcceptSpeaking(byte[] data) {
        String User = "";
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            User = StreamHelper.readString(stream);
            if (FCmdListner != null)
                FCmdListner.OnAcceptSpeaking(User);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void RunAskQuestionCmd(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            // The user id is read first to advance the stream to the topic; only the topic reaches
            // the listener.
            String UserId = StreamHelper.readString(stream);
            String Topic = StreamHelper.readString(stream);

            if (FCmdListner != null)
                FCmdListner.OnAskQuestion(Topic);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void RunClearCommand() {
        if (FCmdListner != null)
            FCmdListner.OnClear();
    }

    private void RunEndCommand() {
        if (FCmdListner != null)
            FCmdListner.OnPlayEnd();
    }

    private void RunNewMetaCommand(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            QhNoteMeta Meta = QhNoteMeta.FromStream(stream);

            if (FCmdListner != null)
                FCmdListner.OnNewMeta(Meta);
        } catch (Exception e) {
            // On a decode error only a log line is written and OnNewMeta is not called.
            Log.e(TAG, "Received error meta.");
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The body is the background colour and then the duration, both ints, applied to a fresh page
     * owned by an empty file. Pending image chunks are cleared before the listener hears of the
     * page, so leftovers from an unfinished earlier image cannot be joined to the next page's
     * chunks.
     */
    private void RunNewPageCommand(byte[] payLoad) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(payLoad);
            QhNotePage Page = new QhNotePage(new QhNoteFile(new QhNoteMeta()));

            int bakColor = StreamHelper.readInt(stream);
            Page.setBackColor(bakColor);

            int duration = StreamHelper.readInt(stream);
            Page.duration = duration;
            stream.close();

            synchronized (FImageLocker) {
                FPageImageResData.clear();
            }

            if (FCmdListner != null) {
                FCmdListner.OnNewPage(Page);
            }
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void RunRedoCommand() {
        if (FCmdListner != null)
            FCmdListner.OnRedoCmd();
    }

    private void RunStopSpeaking() {
        if (FCmdListner != null)
            FCmdListner.OnStopSpeaking();
    }

    /**
     * Reads students back to back until FromStream returns null or throws. The exception is
     * swallowed, so students decoded before a malformed entry are still delivered, and the
     * listener is called even when no student was decoded.
     */
    private void RunStudentInfoResp(byte[] payLoad) {
        List<QhStudent> stus = new ArrayList<QhStudent>();
        ByteArrayInputStream stream = new ByteArrayInputStream(payLoad);
        try {
            while (true) {
                QhStudent s = QhStudent.FromStream(stream);
                if (s == null)
                    break;
                stus.add(s);
            }
        } catch (Exception e) {
        }

        if (FCmdListner != null)
            FCmdListner.OnStudentsInfo(stus);

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is a channel int and a value int; the value, stamped with the local time, becomes
     * the sync record passed to updateTimeDis.
     */
    private void RunSyncCmd(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        QhMicroClassSync sync = null;
        try {
            int channel = StreamHelper.readInt(stream);
            int timedis = StreamHelper.readInt(stream);
            sync = new QhMicroClassSync();
            sync.setChannel(channel);
            sync.setData(timedis);
            // The receive time is taken locally when the command is parsed, not read from the
            // body.
            sync.setTime(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateTimeDis(sync);
    }

    private void RunTurnPageCommand() {
        if (FCmdListner != null)
            FCmdListner.OnTurnPage();
    }

    private void RunUndoCommand() {
        if (FCmdListner != null)
            FCmdListner.OnUndoCmd();
    }

    /**
     * Reads the sender, the receiver and an accept flag in that order and hands all three to
     * OnXmppVoiceRequestCmd.
     */
    private void RunVoiceRequestCommand(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            String sender = StreamHelper.readString(stream);
            String receiver = StreamHelper.readString(stream);
            boolean accept = StreamHelper.readBoolean(stream);

            if (FCmdListner != null)
                FCmdListner.OnXmppVoiceRequestCmd(sender, receiver, accept);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also reached from ParseClassInfoCmd when the class status is Ready.
     */
    private void OnNoteResetCmd() {
        if (FCmdListner != null)
            FCmdListner.OnNoteReset();
    }

    /**
     * Also reached from ParseClassInfoCmd when the class is in progress.
     */
    private void OnPageReady() {
        if (FCmdListner != null)
            FCmdListner.OnFirstPageReady();
    }

    // Command keys are dispatched by their hex string form
    @Override
    protected void CommandHandler(QhNoteLiveCommandInfo cmdInfo) {
        // toHexString gives lowercase digits with no leading zeros or prefix, so key 27 becomes
        // "1b" and key 64 becomes "40", and the labels below must be written the same way. The
        // labels mirror the first byte of the flag arrays in QhMicroClassCommon, such as 0x40 for
        // SyncCmd.
        String id = Integer.toHexString(cmdInfo.getKEY());
        Log.e("QhMicroClassClient","CommandHandler -> key:"+id);
        switch(id)
        {
            // Keys 1 and 5 are recognised but do nothing, and any key without a label is ignored
            // without a log.
            case "1":
                break;
            case "2":
                this.ProcessImageResData(cmdInfo.getBody());
                break;
            case "3":
                this.ParsePageData(cmdInfo.getBody());
                break;
            case "4":
                this.ParseLineData(cmdInfo.getBody());
                break;
            case "5":
                break;
            case "6":
                this.ParseTextMsgData(cmdInfo);
                break;
            case "7":
                this.ParsePageColorCmd(cmdInfo.getBody());
                break;
            case "8":
                this.ParseClassInfoCmd(cmdInfo.getBody());
                break;
            case "10":
                this.RunTurnPageCommand();
                break;
            case "11":
                this.RunClearCommand();
                break;
            case "12":
                this.RunUndoCommand();
                break;
            case "13":
                this.RunRedoCommand();
                break;
            case "14":
                this.RunEndCommand();
                break;
            case "15":
                this.RunNewPageCommand(cmdInfo.getBody());
                break;
            case "16":
                this.OnPageReady();
                break;
            case "17":
                this.OnNoteResetCmd();
                break;
            case "18":
                this.RunAskQuestionCmd(cmdInfo.getBody());
                break;
            case "1b":
                this.RunStopSpeaking();
                break;
            case "1d":
                this.RunAcceptSpeaking(cmdInfo.getBody());
                break;
            case "25":
                this.RunNewMetaCommand(cmdInfo.getBody());
                break;
            case "2e":
                this.RunVoiceRequestCommand(cmdInfo.getBody());
                break;
            case "30":
                this.RunStudentInfoResp(cmdInfo.getBody());
                break;
            case "31":
                this.RunUserLoginCommand(cmdInfo.getBody());
                break;
            case "32":
                this.RunUserLogoutCommand(cmdInfo.getBody());
                break;
            case "40":
                this.RunSyncCmd(cmdInfo.getBody());
                break;
        }
    }

    /**
     * The body is a single user id string, forwarded to OnUserLogin; on a read error no callback
     * fires.
     */
    protected void RunUserLoginCommand(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            String userId = StreamHelper.readString(stream);

            if (FCmdListner != null)
                FCmdListner.OnUserLogin(userId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    protected void RunUserLogoutCommand(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            String userId = StreamHelper.readString(stream);

            if (FCmdListner != null)
                FCmdListner.OnUserLogout(userId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops all callbacks.
     */
    public void registerCmdListner(IQhMicroClassCmdListner listner) {
        this.FCmdListner = listner;
    }

    public void SendAnswer(boolean accept, QhStudent student) {
        byte[] data = QhMicroClassDataHelper.GetAcceptAskCmd(student, accept);
        SendClientData(data);
    }

    public void SendClearCmd() {
        SendClientData(QhMicroClassDataHelper.GetClearCmd());
    }

    /**
     * Writes only while the inherited client reports connected; otherwise the data is dropped
     * without notice, and write failures are only printed.
     */
    private void InnerSendClientData(byte[] data) {
        if (FPageClient.isConnected()) {
            try {
                FPagePrintStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * From the main looper the write is handed to an AsyncTask; from any other thread it runs
     * synchronously on the caller.
     */
    public void SendClientData(final byte[] data) {
        // Network writes must not run on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    InnerSendClientData(data);
                    return null;
                }
            }.execute();
        } else {
            InnerSendClientData(data);
        }

    }

    public void SendLine(QhNoteLine line) {
        SendClientData(QhMicroClassDataHelper.GetData(line));
    }

    public void SendNewPageCmd(QhNotePage page) {
        SendClientData(QhMicroClassDataHelper.GetNewPageCmdData(page));
    }

    /**
     * Does nothing when the page has no background image. Otherwise the chunk list is built and
     * sent on a background thread, where SendClientData writes each chunk synchronously, so the
     * chunks are written in list order.
     */
    public void SendPageBackImage(final QhNotePage page) {
        if (page.getBackImageRes() == null) {
            return;
        }
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                List<byte[]> lst = QhMicroClassDataHelper.GetImageData(page);
                for (byte[] b : lst) {
                    SendClientData(b);
                }

                return null;
            }
        }.execute();
    }

    public void SendPageColorCmd(int color) {
        SendClientData(QhMicroClassDataHelper.GetPageColorCmdData(color));
    }

    public void SendPageRequestCmd(String group, QhStudent student) {
        byte[] out = QhMicroClassDataHelper.GetPageRequestCmd(group, student);
        SendClientData(out);
    }

    public void SendRedoCmd() {
        SendClientData(QhMicroClassDataHelper.GetRedoCmd());
    }

    public void SendRequestSpeak(String Topic) {
        SendClientData(QhMicroClassDataHelper.GetHandupCmd(Topic));
    }

    public void SendTextMsg(String receiver, String groupId, String msgContent) {
        byte[] dataToSend = QhMicroClassDataHelper.GetTextMsgData(receiver, groupId, msgContent);
        SendClientData(dataToSend);
    }

    public void SendTurnPageCmd() {
        SendClientData(QhMicroClassDataHelper.GetTurnPageCmd());
    }

    public void SendUndoCmd() {
        SendClientData(QhMicroClassDataHelper.GetUndoCmd());
    }

    public void SendVoiceRequestCmd() {
        SendClientData(QhMicroClassDataHelper.GetVoiceRequestCmd());
    }

    public void SendXmppVoiceRequestCmd(String receiver, String group, boolean requestVoice) {
        byte[] payLoad = QhMicroClassDataHelper.GetXmppVoiceRequestCmd(receiver, group, requestVoice);
        SendClientData(payLoad);
    }

    /**
     * Saturating add: 30000 + 5000 returns Short.MAX_VALUE (32767) instead of wrapping, and -30000
     * + -5000 returns Short.MIN_VALUE. Mixed signs cannot overflow and take the plain sum.
     */
    private short addShort(short a, short b) {
        if (a > 0 && b > 0 && a > Short.MAX_VALUE - b) {
            return Short.MAX_VALUE;
        } else if (a < 0 && b < 0 && a < Short.MIN_VALUE - b) {
            return Short.MIN_VALUE;
        } else
            return (short) (a + b);
    }

    /**
     * Pairs records by their data value. The first record with a given value is stored, and the
     * next record with the same value removes it and is not stored itself, so a value of 120
     * received twice leaves no entry.
     */
    private void updateTimeDis(QhMicroClassSync sync) {
        QhMicroClassSync traget = syncDataMap.remove(sync.getData());
        if (traget == null) {
            syncDataMap.put(sync.getData(), sync);
        }
    }

    /**
     * Callback set for decoded commands and client events; the client invokes a method only while
     * a listener is registered.
     */
    public static interface IQhMicroClassCmdListner {
        public void OnAskQuestion(String topic);

        public void OnXmppVoiceRequestCmd(String studentId, String lesson, boolean accept);

        public void OnAcceptSpeaking(String studentId);

        public void OnStatusTextChanged(String statusStr);

        public void OnClear();

        public void OnNoteReset();

        public void OnTurnPage();

        public void OnRedoCmd();

        public void OnStopSpeaking();

        public void OnPlayEnd();

        public void OnUndoCmd();

        public void OnNoteCmdReceived(String oriCmd);

        public void OnStudentsInfo(List<QhStudent> stus);

        public void OnUserLogin(String userId);

        public void OnUserLogout(String userId);

        public void OnNewMeta(QhNoteMeta Meta);

        public void OnNewPage(QhNotePage page);

        public void OnFirstPageReady();

        public void OnClassInfoChanged(QhLiveClass Class);

        public void OnGetImageRes(QhNoteResource res);

        public void OnPageColorChanged(int backColor);

        public void OnPlayError();

        public void OnPlayLine(QhNoteLine line);

        public void OnWriteLog(String logContent);

        public void OnTextMsgReceived(QhNoteLiveTextMsg msg);

        public void OnMp3FramesFromChannel1(short[] fs);

        public void OnMp3FramesFromChannle2(short[] fs);

        public void OnUpdate(int FIndex, int channelCount);
    }

}
