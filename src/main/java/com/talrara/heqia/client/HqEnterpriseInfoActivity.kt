/*
 * Shows the current enterprise: a QR code built from its code, plus its name, product name and
 * code, looked up in the enterprise manager by the code stored in options. Choosing another
 * enterprise opens a selection screen for a result. An OK result logs the platform out and
 * finishes all activities.
 */
package com.talrara.heqia.client

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talrara.heqia.client.utils.HqActivityLauncher
import com.talrara.heqia.client.utils.HqEEOptions
import com.talrara.heqia.core.enterprises.HqEnterpriseMgr
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.HqBackableActivity
import com.xys.libzxing.zxing.encoding.EncodingUtils

class HqEnterpriseInfoActivity : HqBackableActivity() {
  override fun SetContentView() {
    setContentView(R.layout.activity_enterprise_info)
    SetupActionbar(R.id.toolbar)
    // InitCodeView runs only after setContentView because it looks up views in that layout.
    InitCodeView()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Any other request, or a cancelled selection, goes only to the superclass.
    if(requestCode == REQUEST_SELECT_ENTERPRISE && resultCode == Activity.RESULT_OK) {
      //注销
      HqPlatformCore.instance!!.Logout()
      //结束所有Activity
      HqActivityLauncher.FinishAllActivities()
    }

    super.onActivityResult(requestCode, resultCode, data)
  }

  private fun InitCodeView() {
    val entCode = HqEEOptions.instance!!.CurrentEnterpriseCode
    val enterprise = HqEnterpriseMgr.getInstance()!!.FindEnterprise(entCode)

    // If no enterprise matches the stored code, the views keep their layout defaults and the
    // select label gets no click listener.
    if(enterprise != null){
      val codeImgView = findViewById<ImageView>(R.id.view_code)
      // QR code of the enterprise link, sized to the image view
      val qrcodeBitmap = EncodingUtils.createQRCode("heqia://$entCode", codeImgView.layoutParams.width, codeImgView.layoutParams.height, null)
      codeImgView.setImageBitmap(qrcodeBitmap)

      findViewById<TextView>(R.id.label_curr_enterprise).text = enterprise.Name
      findViewById<TextView>(R.id.label_curr_name).text = enterprise.productName
      findViewById<TextView>(R.id.label_curr_entcode).text = getString(R.string.enterprise_code, enterprise.Code)

      findViewById<View>(R.id.label_select_enterprise).setOnClickListener {
        HqActivityLauncher.ShowSelectEnterpriseActivity(this, REQUEST_SELECT_ENTERPRISE )
      }
    }
  }

  /**
   * This request code is the one onActivityResult matches; it is set when the activity is
   * constructed, so it is ready before any click.
   */
  private val REQUEST_SELECT_ENTERPRISE = 9900
}
