/*
 * Shows a modal upgrade prompt built from a dialog layout. The message reads the version and then
 * the description. The upgrade button closes the dialog and then runs onUpgrade, while the close
 * icon only dismisses it. Touching outside the dialog does not close it.
 */
package com.talrara.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

class HqVersionUpgrader {
  companion object {
    /**
     * 弹出更新信息提示
     */
    fun ShowNewVersionInfo(context: Context, ver: HqAppVersionInfo, onUpgrade: () -> Unit) {
      val viewDlg = LayoutInflater.from(context).inflate(R.layout.dialog_upgrade, null)

      val tvMsg = viewDlg.findViewById<View>(R.id.tv_msg) as TextView
      val tvBtn = viewDlg.findViewById<View>(R.id.btn_upgrade)
      val ivBtn = viewDlg.findViewById<View>(R.id.iv_close)

      // Version and description appear on separate lines.
      tvMsg.text = "版本号：" + ver.Version + "\r\n" + ver.Desc
      val dlgUpgrade = AlertDialog.Builder(context, R.style.dialog_upgrade)
          .setView(viewDlg)
          .create()

      tvBtn.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
          // The dialog is dismissed before onUpgrade runs.
          dlgUpgrade.dismiss()
          onUpgrade.invoke()
        }
      })

      ivBtn.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
          dlgUpgrade.dismiss()
        }
      })

      dlgUpgrade.setCanceledOnTouchOutside(false)
      // A ColorDrawable with no color is transparent, so only the layout's own background shows.
      dlgUpgrade.window.setBackgroundDrawable(ColorDrawable())
      dlgUpgrade.show()
    }
  }
}
