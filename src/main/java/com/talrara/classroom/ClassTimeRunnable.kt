/*
 * Runnable that writes the given time text into the activity's class time label.
 */
package com.talrara.classroom

class ClassTimeRunnable(val callback: ClassTimeCallback, val classTime : String) : Runnable {
    override fun run() {
        callback.activity.FClassTime!!.text = classTime
    }
}
