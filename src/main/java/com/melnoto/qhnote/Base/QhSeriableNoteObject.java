/*
 * Base for note objects with undo and redo. Two stacks hold QhNoteUserAction records, and DoAction
 * is the hook that applies one. UnDo moves the top undo record onto the redo stack and runs it
 * with FIsRunUndo set. ReDo pops a redo record, shifts its type code down by one and runs it with
 * the flag cleared.
 */
package com.melnoto.qhnote.Base;

import java.util.Stack;

/**
 * 可序列化的笔记对象
 */
public abstract class QhSeriableNoteObject extends QhSeriableObject {

    /**
     * 撤销列表
     */
    protected Stack<QhNoteUserAction> FUndoList = new Stack<>();

    /**
     * 重做列表
     */
    protected Stack<QhNoteUserAction> FRedoList = new Stack<>();

    /**
     * 是否正在执行撤销操作
     */
    protected boolean FIsRunUndo = false;

    /**
     * 执行操作
     *
     * @param action 操作
     * @return true:操作成功, false:操作失败
     */
    protected boolean DoAction(QhNoteUserAction action) {
        // The base hook applies nothing and returns false; UnDo and ReDo pass on whatever an
        // override returns.
        return false;
    }

    /**
     * 恢复
     *
     * @return true:恢复了操作, false:没有恢复的操作
     */
    public boolean ReDo() {
        if (FRedoList.size() > 0) {
            QhNoteUserAction action = FRedoList.pop();
            // RemovePage2 (17) becomes AddPage (16) and RemoveLine (2) becomes AddLine (1).
            // AddLine (1) gives 0, which valueOf maps back to AddLine. The record's Type is
            // changed in place.
            action.Type = QhNoteActionType.valueOf(action.Type.value() - 1);
            FIsRunUndo = false;
            return DoAction(action);
        }
        return false;
    }

    /**
     * 重置重做列表
     */
    public void ResetReDoList() {
        FRedoList.clear();
    }

    /**
     * 重置撤销列表
     */
    public void ResetUnDoList() {
        FUndoList.clear();
    }

    /**
     * 撤销操作
     *
     * @return true:撤销了操作, false:没有需要撤销的操作
     */
    public boolean UnDo() {
        if (FUndoList.size() > 0) {
            QhNoteUserAction action = FUndoList.pop();
            FRedoList.push(action);
            // The flag is raised only around the DoAction call, so the hook can tell an undo from
            // a redo.
            FIsRunUndo = true;
            boolean b = DoAction(action);
            FIsRunUndo = false;
            return b;
        }
        return false;
    }

    /**
     * 获取是否具有可恢复的操作
     *
     * @return true:具有可恢复的操作, false:没有可恢复的操作
     */
    public boolean getCanReDo() {
        return FRedoList.size() > 0;
    }

    /**
     * 获取是否具有可撤销的操作
     *
     * @return true:有可撤销操作, false:没有可撤销操作
     */
    public boolean getCanUnDo() {
        return FUndoList.size() > 0;
    }
}
