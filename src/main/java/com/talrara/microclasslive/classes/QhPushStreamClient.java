/*
 * Sends and receives the live-class push stream over the connection held by the base socket class.
 * Outgoing Send* methods build packets with QhMicroClassDataHelper and pass them to SendPushData,
 * which writes to FPagePrintStream only while FPageClient is connected and moves the write off the
 * Android main thread. Incoming packets arrive in CommandHandler, which picks a parser by the hex
 * text of the command key, decodes the body with StreamHelper and reports the result to the single
 * registered IQhPushCmdListner. Image resources arrive in numbered chunks, which are queued in
 * FPageImageResData until the last one comes in; a new-page command empties that queue.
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
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings("unused")
public class QhPushStreamClient extends QhMicroClassBaseSocket {
    private static final String TAG = QhPushStreamClient.class.getName();

    /**
     * 提供向客户端发送数据流
     *
     * @param bytes
     */
    public void SendPushData(byte[] bytes) {
        // Writing on the main thread would block the UI, and Android rejects network I/O there. So
        // each main-thread call gets its own AsyncTask, while calls from any other thread write
        // directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    InnerSendPushData(bytes);
                    return null;
                }
            }.execute();
        } else {
            InnerSendPushData(bytes);
        }
    }

    /**
     * Sends only the first size bytes of the array. It writes on the calling thread and drops the
     * bytes when not connected; unlike the one-argument form, it never moves off the main thread.
     */
    public void SendPushData(byte[] bytes, int size) {
        if (FPageClient.isConnected()) FPagePrintStream.write(bytes, 0, size);
    }


    public void SendPage(QhNotePage page) {
        SendPushData(QhMicroClassDataHelper.GetPageData(page));
    }

    /**
     * 发送页背景
     *
     * @param page
     */
    public void SendPageBackImage(final QhNotePage page) {
        // Pages without a background image send nothing. The chunks from GetImageData are sent
        // from the AsyncTask's worker thread, so each SendPushData call writes directly and the
        // chunks go out in list order.
        if (page.getBackImageRes() != null) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    List<byte[]> buf = QhMicroClassDataHelper.GetImageData(page);
                    for (byte[] b1 : buf)
                        SendPushData(b1);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * 发送Line数据
     *
     * @param line
     */
    public void SendLine(QhNoteLine line) {
        byte[] data = QhMicroClassDataHelper.GetData(line);
        SendPushData(data);
    }

    /**
     * 发送元数据
     *
     * @param meta
     */
    public void SendMetaData(QhNoteMeta meta) {
        SendPushData(QhMicroClassDataHelper.GetMetaData(meta));
    }

    /**
     * 向客户端发送“开始推流”的命令
     */
    public void SendStartCmd() {
        SendPushData(QhMicroClassDataHelper.GetStartCmd());
    }

    /**
     * 向客户端发送“结束推流”的命令
     */
    public void SendEndCmd() {
        SendPushData(QhMicroClassDataHelper.GetEndCmd());
    }

    public void SendTurnPageCmd() {
        SendPushData(QhMicroClassDataHelper.GetTurnPageCmd());
    }

    public void SendVoicePushCmd() {
        SendPushData(QhMicroClassDataHelper.GetVoicePushCmd());
    }

    public void SendClearCmd() {
        SendPushData(QhMicroClassDataHelper.GetClearCmd());
    }

    public void SendUndoCmd() {
        SendPushData(QhMicroClassDataHelper.GetUndoCmd());
    }

    public void SendRedoCmd() {
        SendPushData(QhMicroClassDataHelper.GetRedoCmd());
    }

    public void SendResetCmd() {
        SendPushData(QhMicroClassDataHelper.GetResetCmd());
    }

    public void SendPageColorCmd(int color) {
        SendPushData(QhMicroClassDataHelper.GetPageColorCmdData(color));
    }

    public void SendNewPageCmd(QhNotePage newPage) {
        SendPushData(QhMicroClassDataHelper.GetNewPageCmdData(newPage));
    }

    public void SendPagePushCmd(String userId, QhTeacher teacher) {
        SendPushData(QhMicroClassDataHelper.GetPagePushCmd(userId, teacher));
    }

    /**
     * When not connected, the packet is dropped without notice; a write failure is only printed,
     * so callers are not told that a packet was lost.
     */
    private void InnerSendPushData(byte[] bytes) {
        if (FPageClient.isConnected())
            try {
                FPagePrintStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    public void SendXmppVoiceRequestCmd(String fusrid, String tusrid, boolean isRequest) {
        SendPushData(QhMicroClassDataHelper.GetXmppVoiceRequestCmd(fusrid, tusrid, isRequest));
    }

    public void SendAskQuestionCmd(QhStudent student, String question) {
        SendPushData(QhMicroClassDataHelper.GetAskQuestionCmd(student, question));
    }

    @Override
    protected void CommandHandler(QhNoteLiveCommandInfo info) {
        // The key is matched as lowercase hex text without leading zeros, so key 0x2e (46) selects
        // case "2e" and key 0x10 (16) selects "10". Key 5 is recognised but does nothing, and any
        // key not listed is ignored.
        switch (Integer.toHexString(info.getKEY())) {
            case "2":       //image res
                ProcessImageResData(info.getBody());
                break;
            case "4":       //togather line data
                ParseLineData(info.getBody());
                break;
            case "5":       //voice_request
                break;
            case "6":       //textmsg
                ParseTextMsgData(info);
                break;
            case "7":       //page color cmd
                ParsePageColorCmd(info.getBody());
                break;
            case "10":      //turn page cmd
                RunTurnPageCommand();
                break;
            case "11":      //clear cmd
                RunClearCommand();
                break;
            case "12":      //undo cmd
                RunUndoCommand();
                break;
            case "13":      //redo cmd
                RunRedoCommand();
                break;
            case "15":      //new page cmd
                RunNewPageCommand(info.getBody());
                break;
            case "30":      //student info resp
                RunStudentInfoResp(info.getBody());
                break;
            case "2e":      //请求连麦 voice request
                RunVoiceRequestCommand(info.getBody());
                break;
            case "19":      //accept_ask端回应有学生请求连麦
                RunAcceptAskCmd(info.getBody());
                break;
            case "1c":      //handup 已上台
                RunHandupCmd(info.getBody());
                break;
            case "1e":      //request_stop_speaking 请求下T我
                RunRequestStopSpeaking(info.getBody());
                break;
            case "31":   //用户登陆广播
                RunUserLoginCommand(info.getBody());
                break;
            case "32":
                RunUserLogoutCommand(info.getBody());
                break;
        }
    }


    /**
     * The body holds a single string, the id of the user who logged in; a body that fails to
     * decode is printed and no callback is made. The single-field handlers below use the same
     * read-then-notify pattern and close the stream in finally.
     */
    protected void RunUserLoginCommand(byte[] buf) {
        ByteArrayInputStream bs = new ByteArrayInputStream(buf);
        try {
            try {
                String id = StreamHelper.readString(bs);
                if (FPushCmdListner != null) FPushCmdListner.OnUserLogin(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                bs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected void RunUserLogoutCommand(byte[] buf) {
        ByteArrayInputStream bs = new ByteArrayInputStream(buf);
        try {
            try {
                String id = StreamHelper.readString(bs);
                if (FPushCmdListner != null) FPushCmdListner.OnUserLogout(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                bs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void RunRequestStopSpeaking(byte[] buf) {
        ByteArrayInputStream bs = new ByteArrayInputStream(buf);
        try {
            try {
                String id = StreamHelper.readString(bs);
                if (FPushCmdListner != null) FPushCmdListner.OnRequestStopSpeaking(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                bs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void RunHandupCmd(byte[] buf) {
        ByteArrayInputStream bs = new ByteArrayInputStream(buf);
        try {
            try {
                String id = StreamHelper.readString(bs);
                if (FPushCmdListner != null) FPushCmdListner.OnStudentHandup(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                bs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a student id and then a boolean that says whether the student accepted; both fields
     * must decode before the listener is called.
     */
    private void RunAcceptAskCmd(byte[] buf) {
        ByteArrayInputStream bs = new ByteArrayInputStream(buf);
        try {
            try {
                String id = StreamHelper.readString(bs);
                boolean accept = StreamHelper.readBoolean(bs);
                if (FPushCmdListner != null) FPushCmdListner.OnStudentAcceptAsk(id, accept);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                bs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Field order is sender id, receiver id, then the request flag, the same order as the
     * arguments SendXmppVoiceRequestCmd takes.
     */
    private void RunVoiceRequestCommand(byte[] buf) {
        ByteArrayInputStream bs = new ByteArrayInputStream(buf);
        try {
            try {
                String fid = StreamHelper.readString(bs);
                String tid = StreamHelper.readString(bs);
                boolean request = StreamHelper.readBoolean(bs);
                if (FPushCmdListner != null) FPushCmdListner.OnXmppVoiceRequestCmd(fid, tid, request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                bs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads student records back to back and stops at the first one that fails to decode, because
     * QhStudent.FromStream returns null whenever its reads throw. The listener then gets every
     * student decoded so far, possibly an empty list; a body with three good records gives a list
     * of three once the fourth read fails.
     */
    private void RunStudentInfoResp(byte[] buf) {
        List<QhStudent> list = new ArrayList<>();
        ByteArrayInputStream bs = new ByteArrayInputStream(buf);
        while (true) {
            try {
                QhStudent st = QhStudent.FromStream(bs);
                if (st == null) break;
                list.add(st);
            } catch (Exception ignored) {
                break;
            }
        }
        if (FPushCmdListner != null) FPushCmdListner.OnStudentsInfo(list);
        try {
            bs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is two ints, the background color and then the duration, applied to a fresh page
     * backed by an empty file and meta. Image chunks still queued from the previous page are
     * discarded under FImageLocker before the listener sees the new page, so they cannot be joined
     * with chunks meant for it.
     */
    private void RunNewPageCommand(byte[] buf) {
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(buf);
            QhNotePage np = new QhNotePage(new QhNoteFile(new QhNoteMeta()));
            np.setBackColor(StreamHelper.readInt(bs));
            np.duration = StreamHelper.readInt(bs);
            bs.close();
            synchronized (FImageLocker) {
                FPageImageResData.clear();
            }
            if (FPushCmdListner != null) FPushCmdListner.OnNewPage(np);
            bs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void RunUndoCommand() {
        if (FPushCmdListner != null) FPushCmdListner.OnUndoCmd();
    }

    private void RunRedoCommand() {
        if (FPushCmdListner != null) FPushCmdListner.OnRedoCmd();
    }

    private void RunClearCommand() {
        if (FPushCmdListner != null) FPushCmdListner.OnClear();
    }

    /**
     * 运行“翻页”的命令
     */
    private void RunTurnPageCommand() {
        if (FPushCmdListner != null) FPushCmdListner.OnTurnPage();
    }

    /**
     * The body is one int holding the new page color.
     */
    private void ParsePageColorCmd(byte[] b) {
        ByteArrayInputStream bs = new ByteArrayInputStream(b);
        try {
            try {
                int color = StreamHelper.readInt(bs);
                if (FPushCmdListner != null) FPushCmdListner.OnPageColorChanged(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                bs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Text messages need the header as well as the body, so the whole command info is used here
     * rather than only getBody().
     */
    private void ParseTextMsgData(QhNoteLiveCommandInfo info) {
        QhNoteLiveTextMsg msg = new QhNoteLiveTextMsg(info.getFHeader(), info.getBody());
        if (FPushCmdListner != null)
            FPushCmdListner.OnTextMsgReceived(msg);
    }

    /**
     * Single listener slot read by every handler. Each call site checks for null, so leaving it
     * unset or setting null simply drops incoming commands.
     */
    protected IQhPushCmdListner FPushCmdListner;

    /**
     * 设置推流命令的接收的监听器
     *
     * @param listner
     */
    public void registerPushCmdListner(final IQhPushCmdListner listner) {
        // Replaces any earlier listener rather than adding to it.
        FPushCmdListner = listner;
    }

    /**
     * Guards offers to FPageImageResData and clearing of it, so a new-page clear cannot interleave
     * with a chunk being queued.
     */
    private Object FImageLocker = new Object();
    /**
     * Holds image-resource chunk payloads in arrival order until the chunk whose sequence number
     * equals the total count arrives.
     */
    protected ConcurrentLinkedQueue<byte[]> FPageImageResData = new ConcurrentLinkedQueue<>();

    @Override
    public void setFConnectListner(IQhMicroConnectListner l) {
        super.setFConnectListner(l);
    }


    /**
     * Callbacks for decoded push commands. Most are invoked from one of CommandHandler's cases,
     * synchronously on the thread running it.
     */
    @SuppressWarnings("unused")
    public interface IQhPushCmdListner {
        void OnRequestStopSpeaking(String userId);

        void OnStudentHandup(String id);

        void OnPageColorChanged(int color);

        void OnMp3FramesFromChannle1(short[] frames);

        void OnClear();

        void OnUndoCmd();

        void OnRedoCmd();

        void OnTurnPage();

        void OnNewPage(QhNotePage newPage);

        void OnGetImageRes(QhNoteResource res);

        void OnPlayLine(QhNoteLine line);

        void OnTextMsgReceived(QhNoteLiveTextMsg msg);

        void OnXmppVoiceRequestCmd(String fusrid, String tusrid, boolean request);

        void OnStudentsInfo(List<QhStudent> studentList);

        void OnStudentAcceptAsk(String id, boolean b);

        void OnUserLogin(String id);

        void OnUserLogout(String id);
    }

    /**
     * Each chunk body starts with two ints, its sequence number and the total chunk count, and the
     * bytes from offset 8 on are the payload. With a count of 3, for example, chunks 1 and 2 are
     * only queued; chunk 3 makes seq equal len, so all queued payloads are joined in queue order
     * and parsed as one QhNoteResource. Assembly therefore depends on the last chunk arriving
     * last.
     */
    private void ProcessImageResData(byte[] buf) {
        ByteArrayOutputStream bs;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(buf);
            int seq = StreamHelper.readInt(stream);
            int len = StreamHelper.readInt(stream);
            // Eight bytes are skipped to match the two ints just read; a body shorter than that
            // fails here or in the reads above and is dropped by the catch.
            byte[] b = new byte[buf.length - 4 - 4];
            System.arraycopy(buf, 8, b, 0, b.length);
            synchronized (FImageLocker) {
                FPageImageResData.offer(b);
            }
            if (seq == len) {
                bs = new ByteArrayOutputStream();
                while (FPageImageResData.size() > 0) {
                    byte[] vl = FPageImageResData.poll();
                    StreamHelper.writeBytes(bs, vl);
                }
                bs.flush();
                bs.close();
                FPageImageResData.clear();
                stream = new ByteArrayInputStream(bs.toByteArray());
                QhNoteResource res = QhNoteResource.FromStream(stream);
                if (res != null) {
                    if (FPushCmdListner != null) FPushCmdListner.OnGetImageRes(res);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ParseLineData(byte[] buf) {
        // Bodies must begin with QhNoteLine.linehead; anything else is logged and dropped without
        // reaching the parser.
        if (StreamHelper.startsWith(buf, 0, QhNoteLine.linehead.length, QhNoteLine.linehead)) {
            ByteArrayInputStream bs = new ByteArrayInputStream(buf);
            try {
                try {
                    QhNoteLine line = QhNoteLine.FromStream(bs);
                    if (line != null && FPushCmdListner != null)
                        FPushCmdListner.OnPlayLine(line);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    bs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else
            Log.e(TAG, "Error line headflag.");
    }
}
