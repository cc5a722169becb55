/*
 * Opens a local image in whichever app handles image viewing, passing it as a content URI from
 * QhUriUtils rather than as a file path.
 */
package com.talrara.heqia.chat.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.melnoto.fileutils.QhUriUtils
import java.io.File

class HqChatShowImageUtils {
    companion object {
        /**
         * Opens a local image in the system's image viewer.
         */
        fun ShowLocalImage(context: Context, file: File) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(QhUriUtils.GetUriForFileByFileProvider(context, file), "image/*")
            // Lets the receiving viewer read that content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }
}
