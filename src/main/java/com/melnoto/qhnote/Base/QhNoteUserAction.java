package com.melnoto.qhnote.Base;

/**
 * 用户操作
 */
public class QhNoteUserAction {

    /**
     * 操作类型
     */
    public QhNoteActionType Type;

    /**
     * 操作数据/QhNoteStrokeCollection/QhNoteStroke/QhNoteResourceCollection/QhNoteResource
     * QhNotePageCollection/QhNotePage
     */
    public Object Data;

    /**
     * @param type 操作类型
     * @param data 操作数据
     */
    public QhNoteUserAction(QhNoteActionType type, Object data) {
        // Data is stored without a type check. The reader must cast it to the kind that matches
        // Type.
        this.Type = type;
        this.Data = data;
    }
}
