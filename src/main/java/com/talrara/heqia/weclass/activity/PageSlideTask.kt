package com.talrara.heqia.weclass.activity

import kotlin.jvm.internal.Ref

/**
 * Runs after the audio of the add-page click is saved: the slide and the new page go to the UI
 * thread; isRecording tells whether recording was running before the click.
 */
class PageSlideTask(val listener: PageClickListener, val isRecording: Ref.BooleanRef) : () -> Unit {

    override fun invoke() {
        listener.activity.runOnUiThread(SlideInRunnable(this))
    }

}
