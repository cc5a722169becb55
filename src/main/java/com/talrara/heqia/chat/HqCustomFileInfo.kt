package com.talrara.heqia.chat

/**
 * How a file message of a custom type is shown: its icon and type name.
 */
class HqCustomFileInfo {
    var fileIcon: Int = 0
    var typeName: String = ""
}
