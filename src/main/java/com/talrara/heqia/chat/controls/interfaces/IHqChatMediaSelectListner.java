/*
 * Receives a media selection result code together with any number of result objects.
 */
package com.talrara.heqia.chat.controls.interfaces;

public interface IHqChatMediaSelectListner {
    void OnSelected(int resultCode, Object... objects);
}
