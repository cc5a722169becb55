/*
 * Listener handed a QhNoteLine on touch-down and touch-up events.
 */
package com.melnoto.qhnote.Interface;

import com.melnoto.qhnote.Bean.QhNoteLine;

public interface IQhBoardDrawListener
{
    void actionDown(QhNoteLine line);

    void actionUp(QhNoteLine line);
}
