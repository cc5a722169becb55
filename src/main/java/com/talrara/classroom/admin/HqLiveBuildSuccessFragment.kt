/*
 * Shows the last page after a live class is built: its complete button and the back key both
 * finish the hosting activity. Activating it hides the toolbar through a cast to
 * HqLiveBuildActivity, so it only works inside that activity.
 */
package com.talrara.classroom.admin

import android.view.View
import com.talrara.classroom.R
import com.talrara.classroom.classes.HqLive
import com.talrara.hqcommon.HqBaseFragmentV4

class HqLiveBuildSuccessFragment: HqBaseFragmentV4() {
    private var FLive: HqLive? = null

    init {
        title = "课程"
    }

    override fun InitControls(view: View) {
        val okView = view.findViewById<View>(R.id.btn_complete)
        okView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                this@HqLiveBuildSuccessFragment.activity!!.finish()
            }
        })

    }

    override fun OnActivated() {
        (activity as HqLiveBuildActivity).hideToolBar()
    }
    override fun getViewResourceId(): Int {
        return R.layout.fragment_live_build_success
    }

    override fun OnPermissionGranted(permission: String) {
    }

    /**
     * Back closes the activity like the button, and true reports it as handled.
     */
    override fun OnBackKeyPressed(): Boolean {
        this.activity!!.finish()
        return true
    }
}
