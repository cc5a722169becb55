/*
 * Animator listener whose end handler only calls the base adapter and leaves every view unchanged.
 */
package com.talrara.classroom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class HqStudentClassCoachActivityAnimateOpen1 internal constructor()
    :AnimatorListenerAdapter(){
    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
    }
}
