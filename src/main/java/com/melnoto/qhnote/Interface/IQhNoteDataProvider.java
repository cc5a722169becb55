/*
 * Receiver of note content events: new pages, lines, metadata, background bitmap changes, and
 * undo, redo and clear.
 */
package com.melnoto.qhnote.Interface;

import android.graphics.Bitmap;

import com.melnoto.qhnote.Bean.QhNoteLine;
import com.melnoto.qhnote.Bean.QhNoteMeta;

public interface IQhNoteDataProvider
{
    void OnNewPage();

    void OnGetNoteLine(QhNoteLine line);

    void OnGetNoteMeta(QhNoteMeta noteMeta);

    void OnChangeBackImage(Bitmap bmp);

    void OnUndo();

    void OnRedo();

    void OnClear();
}
