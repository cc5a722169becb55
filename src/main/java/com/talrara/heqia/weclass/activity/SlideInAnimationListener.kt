/*
 * When the slide-in animation ends, creates a page with the last page's background colour, adds it
 * to the note file and shows it. It then resumes recording if recording was on.
 */
package com.talrara.heqia.weclass.activity

import android.view.animation.Animation
import com.melnoto.qhnote.Bean.QhNotePage

class SlideInAnimationListener(private val slide: SlideInRunnable) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {

    }

    override fun onAnimationEnd(animation: Animation?) {
        // The also block adds the page to the file before SetPage receives it.
        slide.task.listener.activity.SetPage(QhNotePage(slide.task.listener.activity.FNoteFile).apply { backColor = slide.task.listener.activity.FNoteFile!!.GetLastPageColor() }.also { slide.task.listener.activity.FNoteFile!!.AddPage(it) })
        //如果原来是录音中，现在要将录音设置为开启
        if (slide.task.isRecording.element) {
            slide.task.listener.activity.FMp3Recorder!!.startRecord()
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {

    }

}
