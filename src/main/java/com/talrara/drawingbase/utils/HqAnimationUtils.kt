/*
 * Offers two view animation helpers. One runs a slide and a fade together as a single view
 * animation and can call a callback when the fade ends. The other builds a ValueAnimator that
 * rewrites a view's height on each frame. The caller must start it.
 */
package com.talrara.drawingbase.utils

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation

class HqAnimationUtils {
    companion object {
        fun ShowToolBarSwitchAnimation(view: View, from_xDelta:Float, from_yDelta:Float, to_xDelta:Float, to_yDelta:Float, from_alpha:Float, to_alpha:Float, end:(()->Unit)? = null){

            // RELATIVE_TO_SELF makes the deltas fractions of the view's own size, so a from_yDelta
            // of -1 starts one full view height above its place.
            val translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, from_xDelta, Animation.RELATIVE_TO_SELF, to_xDelta, Animation.RELATIVE_TO_SELF, from_yDelta, Animation.RELATIVE_TO_SELF, to_yDelta)
            translateAnimation.duration = 600
            val alphaAnimation = AlphaAnimation(from_alpha, to_alpha)
            alphaAnimation.duration = 800
            // Passing true makes both children share the set's interpolator, while each keeps its
            // own duration.
            val aniSet = AnimationSet(true)
            aniSet.addAnimation(translateAnimation)
            aniSet.addAnimation(alphaAnimation)
            // The listener is on the 800 ms fade, the longer part, so end runs only after the 600
            // ms slide is done too.
            alphaAnimation.setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationRepeat(p0: Animation?) {
                }

                override fun onAnimationEnd(p0: Animation?) {
                    end?.invoke()
                }

                override fun onAnimationStart(p0: Animation?) {
                }

            })
            view.startAnimation(aniSet)
        }
        fun createDropAnimator(view: View, start: Int, end: Int): ValueAnimator {
            // Returned unstarted and with the default duration; ofInt(0, 200) grows the view's
            // height from 0 to 200 pixels.
            val animator = ValueAnimator.ofInt(start, end)
            animator.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                val layoutParams = view.layoutParams
                layoutParams.height = value
                // Reassigning layoutParams asks for a new layout; changing the height field alone
                // would not redraw the view at its new size.
                view.layoutParams = layoutParams
            }
            return animator
        }
    }
}
