/*
 * Handles a page turn: turns the fragment's page, fetches the page background when a URL is given
 * or removes it when the URL is empty, then reloads the page lines.
 */
package com.talrara.classroom

import com.talrara.classroom.classes.HqLiveDataProvider

class TeacherPageHandler(val activity: HqTeacherClassLiveActivity)
    : Function2<Int, String, Unit> {
    override fun invoke(newPage: Int, url: String) {
        activity.FTeacherLiveFragment!!.TurnPage()
        if (url.isNotEmpty()) {
            HqLiveDataProvider.httpGetter.invoke(url, SaveBackgroundImageAction(this))
        } else {
            activity.FTeacherLiveFragment!!.RemoveBackImg()
        }
        activity.LoadPageLines()
    }
}
