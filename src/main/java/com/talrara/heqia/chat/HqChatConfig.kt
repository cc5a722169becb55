package com.talrara.heqia.chat

import android.os.Environment
import java.io.File

class HqChatConfig {
    companion object {
        /**
         * Where a chat resource is kept: <baseDir>/<type>/<fileName>, the type in lower case
         * ("voice", "image", "file"), so "Image" and "image" share a folder. An empty baseDir means
         * the chat folder on external storage. The type folder is created when missing.
         */
        fun GetStoreChatResPath(baseDir: String, type: String, fileName: String): String {
            val root = if (baseDir.isEmpty()) Environment.getExternalStorageDirectory().path + "/talrara/heqiaee/chat" else baseDir
            val dir = File(root, type.lowercase())
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return File(dir, fileName).path
        }
    }
}
