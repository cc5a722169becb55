/*
 * Shows a short toast for a recorder error: one message for missing audio permission, and another
 * for an exception.
 */
package com.talrara.heqia.weclass.activity

import android.widget.Toast
import com.talrara.heqia.weclass.R
import com.talrara.heqia.weclass.mp3.HqWeClassMp3Recorder

class RecordErrorTask(private val handler: RecordErrorHandler, private val error: HqWeClassMp3Recorder.RecordErr) : Runnable {

    override fun run() {
        // The when is used as a statement, so an error value not listed here shows nothing.
        when (error) {
            HqWeClassMp3Recorder.RecordErr.NO_AUDIO_PERMISSION ->
                Toast.makeText(handler.activity, handler.activity.getString(R.string.toast_no_audiopermission), Toast.LENGTH_SHORT).show()
            HqWeClassMp3Recorder.RecordErr.EXCEPTION ->
                Toast.makeText(handler.activity, handler.activity.getString(R.string.toast_audioexception), Toast.LENGTH_SHORT).show()
        }
    }

}
