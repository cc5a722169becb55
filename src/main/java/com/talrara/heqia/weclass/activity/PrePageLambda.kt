/*
 * Callback that, on the UI thread, calls ResetNewPage and then shows the previous page it was
 * built with.
 */
package com.talrara.heqia.weclass.activity

import com.melnoto.qhnote.Bean.QhNotePage

class PrePageLambda(private val listener: PageClickListener, private val prePage: QhNotePage) : () -> Unit {

    override fun invoke() {
        listener.activity.runOnUiThread {
            listener.activity.ResetNewPage()
            listener.activity.SetPage(prePage)
        }
    }

}
