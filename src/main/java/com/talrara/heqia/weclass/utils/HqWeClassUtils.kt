/*
 * Helpers for micro-lesson pages: a slide-out animation and the duration of a page's audio file.
 */
package com.talrara.heqia.weclass.utils

import android.media.MediaMetadataRetriever
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

class HqWeClassUtils {
    companion object {
        /**
         * The page slides out by its own width, to the left when toLeft is true, else to the right.
         */
        fun GetSlideAnimation(toLeft: Boolean): Animation {
            // RELATIVE_TO_SELF values are fractions of the view's own size: -1f ends one full
            // width to the left. The vertical position stays unchanged.
            val animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, if (toLeft) -1f else 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f)
            // The duration is in milliseconds.
            animation.duration = 300
            return animation
        }

        /**
         * 音频文件的时长（毫秒），读不出时为 0。
         */
        fun GetWeClassAudioFileDuration(filePath: String): Long {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(filePath)
                // The duration metadata is a decimal string. If it is missing, the result is 0. If
                // it is not a number, NumberFormatException is caught below and the result is also
                // 0.
                return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
            } catch (e: RuntimeException) {
                return 0
            } finally {
                // Runs on every return path, so the retriever is released each time.
                retriever.release()
            }
        }
    }
}
