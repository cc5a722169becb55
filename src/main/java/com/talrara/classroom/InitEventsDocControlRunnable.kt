/*
 * Runnable that hides the activity's document control view with View.GONE.
 */
package com.talrara.classroom

import android.view.View

class InitEventsDocControlRunnable(private val action:InitEventsDocControlLambda):Runnable{
    override fun run() {
        action.activity.FDocControlView!!.setVisibility(View.GONE)
    }
}
