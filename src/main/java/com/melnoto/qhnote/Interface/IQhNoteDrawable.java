/*
 * Contract for a drawing surface that takes touch events with a QhDrawType tool and holds a
 * QhNotePage of lines. It is configured by pen size unit and level, dpi and click-through, and
 * reports strokes to an IQhBoardDrawListener.
 */
package com.melnoto.qhnote.Interface;

import android.view.MotionEvent;

import com.melnoto.qhnote.Bean.QhNoteLine;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Control.QhDrawType;

public interface IQhNoteDrawable
{
    void dispose();

    void HandleTouchEvent(MotionEvent event, QhDrawType penType);

    void Addline(QhNoteLine line);

    void setPage(QhNotePage page);

    QhNotePage getPage();

    void setClickThrough(boolean value);

    void setDrawTool(QhDrawType Drawinfo);

    void ReDraw();

    boolean isConverted();

    QhDrawType getDrawTool();

    void setPenSizeUnit(float value);

    void setPenSizeLevel(int value);

    void setDrawEventListner(IQhBoardDrawListener listener);

    void OnLostFocus();

    void setDpi(float dpi);

    float ToRealX(float x);

    float ToRealY(float y);
}
