/*
 * Callbacks for each kind of outgoing chat message: a local file or image by Uri, text, a voice
 * recording with its length, and a file path with a body type and shown content.
 */
package com.talrara.heqia.chat.controls.interfaces;

import android.net.Uri;

public interface IHqChatCoreViewEvent {
    void OnFileSend(Uri uri);

    void OnImageSend(Uri uri);

    void OnTextMsgSend(String text);

    /**
     * 发送音频消息
     *
     * @param filePath 文件路径
     * @param length   声音长度
     */
    void OnVoiceMsgSend(String filePath, int length);

    void OnNetFileSend(String filePath, int huiHuaBodyType, String showContent);
}
