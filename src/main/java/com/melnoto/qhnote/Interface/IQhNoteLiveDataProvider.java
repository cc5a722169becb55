/*
 * Receiver of live note events whose payloads (audio, lines, images, colours) all arrive as raw
 * byte arrays.
 */
package com.melnoto.qhnote.Interface;

public interface IQhNoteLiveDataProvider
{
    void OnMp3Stream(byte[] mp3Data);

    void OnGetLine(byte[] NoteLine);

    void OnChangeBackImage(byte[] base64Image);

    void OnChangeBackColor(byte[] color);

    void OnUndo();

    void OnClear();

    void OnNewPage(byte[] color);
}
