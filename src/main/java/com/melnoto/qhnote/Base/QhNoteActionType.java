/*
 * Lists the kinds of edits recorded for undo and redo, each tied to a fixed integer code that
 * value() returns and valueOf(int) maps back. The codes leave gaps (3, 6, 9, 13, 14).
 * QhSeriableNoteObject.ReDo finds the action to replay by subtracting one from the code, so
 * changing a number changes what a redo performs.
 */
package com.melnoto.qhnote.Base;

public enum QhNoteActionType {
    AddLine(1),
    RemoveLine(2),
    ClearLines(4),
    RestoreLines(5),
    SetColor(7),
    SetColor2(8),
    AddResource(10),
    RemoveResource(11),
    AddResource2(12),
    RemovePage(15),
    AddPage(16),
    RemovePage2(17);

    /**
     * The initial 1 is always overwritten by the constructor.
     */
    private int value = 1;

    private QhNoteActionType(int value) {
        this.value = value;
    }

    /**
     * 获取枚举类型的值
     *
     * @return 枚举值
     */
    public int value() {
        return this.value;
    }

    /**
     * 根据值获取枚举
     *
     * @param value 枚举值
     * @return 枚举类型
     */
    public static QhNoteActionType valueOf(int value) {    //    手写的从int到enum的转换函数
        // Any code not listed, such as 0 or 3, falls to AddLine, so the result is never null.
        switch (value) {
            case 1:
                return AddLine;
            case 2:
                return RemoveLine;
            case 4:
                return ClearLines;
            case 5:
                return RestoreLines;
            case 7:
                return SetColor;
            case 8:
                return SetColor2;
            case 10:
                return AddResource;
            case 11:
                return RemoveResource;
            case 12:
                return AddResource2;
            case 15:
                return RemovePage;
            case 16:
                return AddPage;
            case 17:
                return RemovePage2;
            default:
                return AddLine;
        }
    }
}
