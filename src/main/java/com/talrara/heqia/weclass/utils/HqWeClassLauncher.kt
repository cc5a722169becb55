/*
 * Starts the micro-lesson screens. Two of them are started by action strings resolved only within
 * this app's package; the recording screen is started by class and returns a result.
 */
package com.talrara.heqia.weclass.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.talrara.heqia.weclass.activity.HqWeClassRecordActivity

/**
 * 微课模块的界面启动器。
 */
class HqWeClassLauncher {
    companion object {
        /**
         * 蓝牙笔的连接界面，限定在本应用内。
         */
        fun ShowBluetoothActivity(context: Activity) {
            val intent = Intent("heqia.common.bluetooth")
            // Only activities of this app with that action can answer. If none exists,
            // startActivity throws ActivityNotFoundException.
            intent.setPackage(context.packageName)
            context.startActivity(intent)
        }

        /**
         * 播放微课；onebyone 为逐页播放。
         */
        fun ShowWeClassPlayActivity(context: Context, filePath: String, title: String?, onebyone: Boolean) {
            val intent = Intent("heqia.weclass.player")
            intent.setPackage(context.packageName)
            intent.putExtra("filePath", filePath)
            // A null title is stored as a null extra.
            intent.putExtra("title", title)
            intent.putExtra("onebyone", onebyone)
            context.startActivity(intent)
        }

        /**
         * 录制微课的某一页；结果带回最后所在页的 pageGuid。
         */
        fun ShowWeClassRecordActivity(context: Activity, filePath: String, pageGuid: String, requestCode: Int) {
            val intent = Intent(context, HqWeClassRecordActivity::class.java)
            intent.putExtra("filePath", filePath)
            intent.putExtra("pageGuid", pageGuid)
            // The result arrives in the calling activity's onActivityResult under requestCode.
            context.startActivityForResult(intent, requestCode)
        }
    }
}
