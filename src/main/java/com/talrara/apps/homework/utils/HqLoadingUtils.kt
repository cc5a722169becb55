/*
 * Builds and at once shows a loading dialog from the loading layout, with the caller's message or
 * a default text. It returns the shown dialog so the caller can dismiss it later.
 */
package com.talrara.apps.homework.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import com.talrara.apps.homework.R

/**
 * Loading 工具类
 */
class HqLoadingUtils {

    companion object {
        fun ShowLoadingDialog(context: Context): AlertDialog {
            return ShowLoadingDialog(context, "加载中...")
        }

        fun ShowLoadingDialog(context: Context, msg: String): AlertDialog {
            val loadView = LayoutInflater.from(context).inflate(R.layout.loading, null)

            (loadView.findViewById(R.id.tv_desc) as TextView).text = msg
            val dlg = AlertDialog.Builder(context, R.style.dialog_transparent)
                    .setView(loadView)
                    .create()

            // Only touches outside the dialog are blocked. The back key can still cancel it,
            // because setCancelable is never called.
            dlg.setCanceledOnTouchOutside(false)

            // An empty ColorDrawable has color 0, which is fully transparent. This removes the
            // default dialog frame so only the inflated layout is visible.
            dlg.window.setBackgroundDrawable(ColorDrawable())

            dlg.show()
            return dlg
        }
    }

}
