package com.talrara.ble.core

/**
 * The pen board's states and pen actions. HqBleService sends their ordinals through
 * IHqBleListener, and the listeners compare them with ordinal or index values(), so the order of
 * the constants is part of that protocol.
 */
class QhNoteDevice {
    enum class QhNoteBoardState {
        STATE_CONNECTED,
        STATE_DISCONNECTED
    }

    enum class QhNotePenAction {
        Down,
        Up
    }
}
