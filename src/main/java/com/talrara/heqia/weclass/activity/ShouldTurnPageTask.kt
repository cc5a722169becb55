/*
 * Runnable that moves the activity to its next page through GoToNextPage.
 */
package com.talrara.heqia.weclass.activity

class ShouldTurnPageTask(private val listener: HqWeClassRecordActivity.BleListener) : Runnable {

    override fun run() {
        listener.activity.GoToNextPage()
    }

}
