/*
 * Applies a pen action code to the drawing board: a down action selects the Bluetooth pen tool,
 * and an up action calls onBlePenUp.
 */
package com.talrara.heqia.weclass.activity

import com.talrara.ble.core.QhNoteDevice
import com.melnoto.qhnote.Control.QhDrawType

class PenActionTask(
    private val listener: HqWeClassRecordActivity.BleListener,
    private val action: Int
) : Runnable {

    override fun run() {
        // The action arrives as an enum ordinal, so it is compared against ordinal values; any
        // other value does nothing.
        if (action == QhNoteDevice.QhNotePenAction.Down.ordinal) {
            listener.activity.FDrwBoardWithBgImg!!.GetDrawingBoard().drawTool = QhDrawType.BlueToothPen
        } else if (action == QhNoteDevice.QhNotePenAction.Up.ordinal) {
            listener.activity.FDrwBoardWithBgImg!!.GetDrawingBoard().onBlePenUp()
        }
    }

}
