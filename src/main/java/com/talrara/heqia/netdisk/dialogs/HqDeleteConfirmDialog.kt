/*
 * Confirmation screen for deleting files: it shows the newline-separated name list passed in the
 * "files" extra and reports RESULT_OK to the caller only when the OK button is pressed.
 */
package com.talrara.heqia.netdisk.dialogs

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.talrara.heqia.netdisk.R
import com.talrara.hqcommon.HqBackableActivity

class HqDeleteConfirmDialog : HqBackableActivity(), android.view.View.OnClickListener {
    private lateinit var FBtnCancel: Button
    private lateinit var FBtnOk: Button

    override fun SetContentView() {
        setContentView(R.layout.activity_delete_confirm)
        FBtnOk = findViewById(R.id.btnok)
        FBtnCancel = findViewById(R.id.btncancel)
        FBtnOk.setOnClickListener(this)
        FBtnCancel.setOnClickListener(this)
        val tv = findViewById<TextView>(R.id.filestodel)
        tv.text = intent.getStringExtra("files")
    }

    override fun onClick(v: View) {
        if (v==FBtnOk) {
            setResult(Activity.RESULT_OK)
        }
        // Cancel finishes without setting a result, so the caller receives Android's default
        // RESULT_CANCELED.
        finish()
    }

}
