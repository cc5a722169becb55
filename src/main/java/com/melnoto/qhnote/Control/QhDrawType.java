/*
 * Pen input kinds with fixed integer codes 0, 1 and 2, convertible both ways through value() and
 * valueOf(int).
 */
package com.melnoto.qhnote.Control;

/*手写相关*/
public enum QhDrawType {
    TouchPen(0),//触控笔
    BlueToothPen(1),//蓝牙笔
    Eraser(2);//橡皮

    public static QhDrawType valueOf(int value) {
        QhDrawType result = QhDrawType.TouchPen;
        // Unknown codes fall back to TouchPen, so valueOf(7) returns TouchPen rather than
        // throwing.
        switch (value) {
            case 0:
                result = QhDrawType.TouchPen;
                break;
            case 1:
                result = QhDrawType.BlueToothPen;
                break;
            case 2:
                result = QhDrawType.Eraser;
                break;
        }
        return result;
    }

    public int value() {
        return this.value;
    }

    private QhDrawType(int value) {
        this.value = value;
    }

    private int value = 0;
}
