/*
 * Turns 7-byte pen packets into MotionEvents for a drawing board. Each packet is unpacked into X,
 * Y, pressure and status bits, range-checked, scaled to the board's current size (rotated when
 * wider than tall), and turned into down, move or up based on the pen-down state kept between
 * packets; small moves are dropped before the event reaches onBleTouchEvent.
 */
package com.melnoto.qhnote.Control;

import android.graphics.PointF;
import android.view.MotionEvent;

public class QhBleDrawHandler {

    private IBleDrawable drawBoard;
    private boolean isPenDown = false;
    private float lastx = 0;
    private float lasty = 0;

    public QhBleDrawHandler(IBleDrawable drawBoard) {
        this.drawBoard = drawBoard;
    }

    public void sendData2Edit(byte[] bytedata, int stringlength) {
        // The length comes from the caller, not from the array, and anything but 7 drops the
        // packet.
        if (stringlength != 7) return;

        // Bytes 1 and 3 are signed, so a value of 0x80 or above shifts to a negative coordinate,
        // which the range checks below reject.
        int Y = (bytedata[1] << 9) + ((bytedata[2] & 0x7f) << 2) + ((bytedata[6] & 0x60) >> 5);
        int X = (bytedata[3] << 9) + ((bytedata[4] & 0x7f) << 2) + ((bytedata[6] & 0x18) >> 3);

        // Ten-bit pressure from the low 3 bits of byte 6 and the low 7 of byte 5, 0 to 1023, so
        // the scaled pressure runs from 0 to just under 1.
        int p = ((bytedata[6] & 0x07) << 7) + ((bytedata[5]) & 0x7f);
        boolean IsPenDown = ((bytedata[0] & 0x01) > 0) ? true : false;
        boolean IsButtonDown = ((bytedata[0] & 0x02) > 0) ? true : false;
        boolean IsRub = ((bytedata[0] & 0x04) > 0) ? true : false;

        String.format("x=%d, y=%d, p=%d\r\n", X, Y, p);

        if (X > 7422 || X < 0)
            return;
        if (Y > 10206 || Y < 0)
            return;
        try {
            float pressure = 1f * p / 1024;

            int width = drawBoard.getWidth();
            int height = drawBoard.getHeight();

            // Portrait example: width 1000 and X 3711 give newX 1000/7422*3711 = 500.
            float newX = 1f * width / 7422 * X;
            float newY = 1f * height / 10206 * Y;
            if (width > height) {
                //横屏情况下
                newX = 1f * width / 10206 * Y;
                newY = 1f * height / 7422 * (7422 - X);
            }
            //橡皮
            boolean isEraser = false;
            if ((bytedata[0] & 0xff) == 0xe0) {
                isEraser = true;
            }
            int newActionId = MotionEvent.ACTION_MOVE;
            if (IsPenDown) {
                //笔接触中。
                if (!isPenDown) {
                    newActionId = MotionEvent.ACTION_DOWN;
                    isPenDown = true;
                }
            } else {
                //笔抬起了。
                if (isPenDown) {
                    isPenDown = false;
                    newActionId = MotionEvent.ACTION_UP;
                }
                if (isEraser) {
                    newActionId = MotionEvent.ACTION_UP;
                }
            }
            // Moves of 2 px or less on both axes are skipped. Down, up and eraser packets always pass.
            if (Math.abs(lastx - newX) > 2 || Math.abs(lasty - newY) > 2 || newActionId == MotionEvent.ACTION_DOWN || newActionId == MotionEvent.ACTION_UP || isEraser) {
                lastx = newX;
                lasty = newY;
                MotionEvent motionEvent = null;
                // When not touching, every emitted event is an up event, including moves that pass
                // the threshold.
                if (isPenDown) {
                    motionEvent = MotionEvent.obtain(0, 0, newActionId, newX, newY, pressure, 0, 1, 0, 0, 0, 0);
                } else {
                    motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, newX, newY, pressure, 0, 0, 0, 0, 0, 0);
                }
                drawBoard.onBleTouchEvent(motionEvent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 定义像素获取方式。
     */
    public interface IBleDrawable {
        int getWidth();

        int getHeight();

        PointF toViewBoxPoint(PointF pointF);

        PointF toDrawBoardPoint(PointF pointF);

        void onBleTouchEvent(MotionEvent event);
    }
}
