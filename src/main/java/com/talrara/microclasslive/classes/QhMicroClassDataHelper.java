/*
 * Builds the byte frames sent over the micro-class live channel. Each public method writes a
 * command flag, then an int body length, then the body. The body is built in a separate stream
 * first, because its size has to be known before the length is written. Commands without payload
 * share GetEmptyCmdData, which sends a single false boolean as the body. A page background image
 * is instead split into several numbered frames by GetImageData. No state is kept between calls,
 * so the methods can be used in any order.
 */
package com.talrara.microclasslive.classes;

import com.melnoto.qhnote.Bean.QhNoteLine;
import com.melnoto.qhnote.Bean.QhNoteMeta;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Bean.QhNoteResource;

import g.a.a.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class QhMicroClassDataHelper {

    /**
     * The body is the student's Id followed by the accept flag. It is collected in _body so that
     * its size can go into the length prefix ahead of it.
     */
    public static byte[] GetAcceptAskCmd(QhStudent _student, boolean _accept) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.AcceptAskCmd);
        ByteArrayOutputStream _body = new ByteArrayOutputStream();
        StreamHelper.writeString(_body, _student.Id);
        StreamHelper.writeBoolean(_body, _accept);

        byte[] _data = _body.toByteArray();
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }

    /**
     * Uses the same framing as GetAcceptAskCmd, but the body carries only the student id string
     * and no flag.
     */
    public static byte[] GetAcceptSpeakingCmd(String _studentId) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.AcceptSpeaking);
        ByteArrayOutputStream _body = new ByteArrayOutputStream();
        StreamHelper.writeString(_body, _studentId);

        byte[] _data = _body.toByteArray();
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }

    /**
     * The body holds the student Id and then the question text, both as strings in that order; a
     * reader has to take them back in the same order.
     */
    public static byte[] GetAskQuestionCmd(QhStudent _student, String _text) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.AskQuestionCmd);
        ByteArrayOutputStream _body = new ByteArrayOutputStream();
        StreamHelper.writeString(_body, _student.Id);
        StreamHelper.writeString(_body, _text);

        byte[] _data = _body.toByteArray();
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }

    /**
     * Sends no payload; GetEmptyCmdData supplies the placeholder body.
     */
    public static byte[] GetClearCmd() {
        return GetEmptyCmdData(QhMicroClassCommon.ClearCmdFlag);
    }

    /**
     * 更新笔迹
     */
    public static byte[] GetData(QhNoteLine _line) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.LineDataFlag);
        // The line's own ToBytes output becomes the body unchanged, and its array length becomes
        // the length prefix.
        byte[] _data = _line.ToBytes();
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }

    /**
     * Every payload-free command goes through here with only its flag. The length field is 1 and
     * the body is one false boolean, so these commands still follow the flag, length, body layout.
     */
    private static byte[] GetEmptyCmdData(byte[] _flag) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, _flag);
        StreamHelper.writeInt(_bs, 1);
        StreamHelper.writeBoolean(_bs, false);
        return _bs.toByteArray();
    }

    public static byte[] GetEndCmd() {
        return GetEmptyCmdData(QhMicroClassCommon.EndCmdFlag);
    }

    /**
     * 退出提问模式
     */
    public static byte[] GetExitQAMode() {
        return GetEmptyCmdData(QhMicroClassCommon.ExitQAMode);
    }

    /**
     * 举手请求
     *
     * @param _studentId 学生ID
     * @return 二进制数据
     */
    public static byte[] GetHandupCmd(String _studentId) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.HandupCmdFlag);
        ByteArrayOutputStream _cmdData = new ByteArrayOutputStream();
        // The student id string is the whole body.
        StreamHelper.writeString(_cmdData, _studentId);
        byte[] _data = _cmdData.toByteArray();
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }

    /**
     * 更新背景图片
     */
    public static List<byte[]> GetImageData(QhNotePage _page) {
        List<byte[]> _result = new ArrayList<>();
        // Chunk numbers start at 1 and rise by one per frame, so the last frame's index equals
        // _totalPackCount.
        int _index = 1;

        QhNoteResource _image = _page.getBackImageRes();
        // A page with no background image, or one whose ToBytes gives null, yields an empty list
        // rather than null.
        byte[] _data = (_image != null) ? _image.ToBytes() : null;
        if(_data != null) {
            // Ceiling division of the image size by the chunk size MaxRequestSize - 20. For
            // example, with a chunk size of 100 and 250 bytes of data, 250/100 = 2, plus 1 for the
            // remainder of 50, gives 3 frames. Exactly 200 bytes gives 2 frames, and a zero-length
            // image gives 0 frames and an empty list.
            int _totalPackCount = (_data.length / (QhLiveConsts.MaxRequestSize - 20)) + ((_data.length % (QhLiveConsts.MaxRequestSize - 20) == 0) ? 0 : 1);
            ByteArrayInputStream _bi = new ByteArrayInputStream(_data);
            int iLen = 0;
            // ByteArrayInputStream.read returns -1 once every byte has been consumed, and that
            // ends the loop. Each earlier read fills at most one chunk, and only the final chunk
            // can be short.
            while (iLen != -1) {
                byte[] _cmdData = new byte[QhLiveConsts.MaxRequestSize - 20];
                iLen = _bi.read(_cmdData, 0, _cmdData.length);
                if(iLen > 0) {
                    // Only the bytes actually read are copied, so a short final chunk carries no
                    // trailing zeros from the fixed-size buffer.
                    byte[] _rawData = new byte[iLen];
                    System.arraycopy(_cmdData, 0, _rawData, 0, iLen);
                    ByteArrayOutputStream _bs = new ByteArrayOutputStream();
                    StreamHelper.writeBytes(_bs, QhMicroClassCommon.ImageResFlag);
                    // The length covers the chunk plus the two int fields after it, the total
                    // count and this chunk's index. A 50-byte last chunk is therefore announced as
                    // 58.
                    StreamHelper.writeInt(_bs, iLen + 4 + 4);
                    StreamHelper.writeInt(_bs, _totalPackCount);
                    StreamHelper.writeInt(_bs, _index);
                    _index++;
                    StreamHelper.writeBytes(_bs, _rawData);
                    _result.add(_bs.toByteArray());
                }
            }
        }

        return _result;
    }

    /**
     * 更新元信息
     */
    public static byte[] GetMetaData(QhNoteMeta _note) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.MetaPushFlag);
        // The meta object serializes itself; this method only adds the flag and the length.
        byte[] _data = _note.ToBytes();
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }

    public static byte[] GetNewPageCmdData(QhNotePage _page) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.NewPageCmdFlag);
        ByteArrayOutputStream _bs2 = new ByteArrayOutputStream();
        // The body is the background colour and then the page duration, two ints in that order.
        StreamHelper.writeInt(_bs2, _page.getBackColor());
        StreamHelper.writeInt(_bs2, _page.duration);

        byte[] _data = _bs2.toByteArray();
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }

    /**
     * 更新页背景
     */
    public static byte[] GetPageColorCmdData(int _clr) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.PageColorFlag);
        // The body is a single int colour, so the length prefix is the constant 4 instead of a
        // measured size.
        StreamHelper.writeInt(_bs, 4);
        StreamHelper.writeInt(_bs, _clr);
        return _bs.toByteArray();
    }

    /**
     * 更新页信息
     */
    public static byte[] GetPageData(QhNotePage _page) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.PageDataFlag);
        byte[] _data = _page.ToBytes();
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }

    /**
     * 页推送命令
     */
    public static byte[] GetPagePushCmd(String _pageId, QhTeacher _teacher) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.PagePushFlag);
        // The teacher object serializes itself together with the page id; this method only wraps
        // the result in flag and length.
        byte[] _data = _teacher.ToBytes(_pageId);
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }

    /**
     * 页请求
     */
    public static byte[] GetPageRequestCmd(String _pageId, QhStudent _student) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.PageRequestFlag);
        // The student object writes the page id into its own bytes, which then become the body
        // as-is.
        byte[] _data = _student.ToBytes(_pageId);
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }

    public static byte[] GetRedoCmd() {
        return GetEmptyCmdData(QhMicroClassCommon.RdDoCmdFlag);
    }

    public static byte[] GetRequestStopSpeakingCmd(String _studentId) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.RequestStopSpeaking);
        ByteArrayOutputStream _body = new ByteArrayOutputStream();
        // As with GetAcceptSpeakingCmd, the only body field is the student id.
        StreamHelper.writeString(_body, _studentId);

        byte[] _data = _body.toByteArray();
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }

    public static byte[] GetResetCmd() {
        return GetEmptyCmdData(QhMicroClassCommon.ResetCmdFlag);
    }

    public static byte[] GetStartCmd() {
        return GetEmptyCmdData(QhMicroClassCommon.StartCmdFlag);
    }

    /**
     * 文本消息
     */
    public static byte[] GetTextMsgData(String _text, String _from, String _to) {
        // A null recipient becomes the literal "[all]", which QhNoteLiveTextMsg reads back as an
        // empty receiver array.
        if(_to == null) {
            _to = "[all]";
        }
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.TextMsgFlag);
        ByteArrayOutputStream _msgBody = new ByteArrayOutputStream();
        // The order from, to, text must match the read order in QhNoteLiveTextMsg.
        StreamHelper.writeString(_msgBody, _from);
        StreamHelper.writeString(_msgBody, _to);
        StreamHelper.writeString(_msgBody, _text);
        byte[] _msg = _msgBody.toByteArray();
        StreamHelper.writeInt(_bs, _msg.length);
        StreamHelper.writeBytes(_bs, _msg);
        return _bs.toByteArray();
    }

    /**
     * 翻页命令
     */
    public static byte[] GetTurnPageCmd() {
        return GetEmptyCmdData(QhMicroClassCommon.TurnPageCmdFlag);
    }

    public static byte[] GetUndoCmd() {
        return GetEmptyCmdData(QhMicroClassCommon.UnDoCmdFlag);
    }

    public static byte[] GetVoicePushCmd() {
        return GetEmptyCmdData(QhMicroClassCommon.VoicePushFlag);
    }

    public static byte[] GetVoiceRequestCmd() {
        return GetEmptyCmdData(QhMicroClassCommon.VoiceRequestFlag);
    }

    /**
     * 进行XMPP标识的录音开始或结束请求
     *
     * @param _account 帐号
     * @param _uuid    会场UUID
     * @param _start   true为开始，false为结束
     */
    public static byte[] GetXmppVoiceRequestCmd(String _account, String _uuid, boolean _start) {
        ByteArrayOutputStream _bs = new ByteArrayOutputStream();
        StreamHelper.writeBytes(_bs, QhMicroClassCommon.RequestXmppVoice);
        ByteArrayOutputStream _bs2 = new ByteArrayOutputStream();
        // Written as account, uuid, then the flag, so a reader must take two strings before the
        // boolean.
        StreamHelper.writeString(_bs2, _account);
        StreamHelper.writeString(_bs2, _uuid);
        StreamHelper.writeBoolean(_bs2, _start);
        byte[] _data = _bs2.toByteArray();
        StreamHelper.writeInt(_bs, _data.length);
        StreamHelper.writeBytes(_bs, _data);
        return _bs.toByteArray();
    }
}
