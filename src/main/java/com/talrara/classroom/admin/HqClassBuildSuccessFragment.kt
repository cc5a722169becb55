/*
 * Shows the closing screen of class creation; the complete button and the back key both finish the
 * host activity, so nothing returns to earlier steps.
 */
package com.talrara.classroom.admin

import android.view.View

import com.talrara.classroom.R
import com.talrara.classroom.classes.HqClass
import com.talrara.hqcommon.HqBaseFragmentV4

class HqClassBuildSuccessFragment : HqBaseFragmentV4 {

    private var FClass : HqClass? = null

    constructor() : super(){
        setTitle("课程")
    }

    override fun InitControls(view : View){
        view.findViewById<View>(R.id.btn_complete)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    activity.finish()
                }
            });
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_class_build_success
    }

    override fun OnPermissionGranted(permission: String) {

    }

    /**
     * Assumes the host is HqClassBuildActivity; any other activity fails this cast.
     */
    override fun OnActivated() {
        (activity as HqClassBuildActivity).hideToolBar()
    }

    override fun OnBackKeyPressed(): Boolean {
        activity.finish()
        // Returning true marks the back press as handled here.
        return true
    }
}
