/*
 * Animator listener that hides the given layout once the animation it is attached to finishes.
 */
package com.talrara.classroom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.LinearLayout

class HqStudentClassCoachActivityAnimateClose1 internal constructor(
    private val view:LinearLayout)
    :AnimatorListenerAdapter()
{
    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        // GONE, unlike INVISIBLE, also frees the layout space the view took.
        view.visibility = View.GONE
    }
}
