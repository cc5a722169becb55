/*
 * Calls ResetNewPage, then starts the slide-in animation on the page container, with a
 * SlideInAnimationListener that finishes the page change when the animation ends.
 */
package com.talrara.heqia.weclass.activity

import android.view.View
import com.talrara.heqia.weclass.R
import com.talrara.heqia.weclass.utils.HqWeClassUtils

class SlideInRunnable(val task: PageSlideTask) : Runnable {

    override fun run() {
        task.listener.activity.ResetNewPage()
        task.listener.activity.findViewById<View>(R.id.pnl_page_container).startAnimation(HqWeClassUtils.GetSlideAnimation(true).apply { setAnimationListener(SlideInAnimationListener(this@SlideInRunnable)) })
    }

}
