/*
 * On a page turn, the fragment turns its page first. It then fetches the page image from the URL,
 * or clears the background when the URL is empty. It reloads the page lines last.
 */
package com.talrara.classroom

import com.talrara.webapi.HqWebApiBase

class PageTurnCallback(val activity: HqTeacherClassCoachActivity) : (Int, String) -> Unit {
    override fun invoke(page: Int, u: String) {
        activity.FTeacherCoachFragment!!.TurnPage()
        // An empty URL means the page has no background image.
        if (u.isNotEmpty()) {
            HqWebApiBase.HttpGetFile(u, null, null, PageImageCallback(this))
        } else {
            activity.FTeacherCoachFragment!!.RemoveBackImg()
        }
        activity.LoadPageLines()
    }
}
