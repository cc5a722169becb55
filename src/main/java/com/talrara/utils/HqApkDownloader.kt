/*
 * Downloads an APK to a file while showing a progress notification, then opens the system
 * installer for it. Start must run first, because it fetches the NotificationManager that
 * showNotificationProgress uses. HttpGetFile's progress callback refreshes the notification; its
 * completion callback posts a final 100% notification and, when a file arrives, launches the
 * install. GetApkUri chooses the URI form by Android version.
 */
package com.talrara.utils

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.talrara.webapi.HqWebApiBase
import com.melnoto.fileutils.QhUriUtils
import java.io.File

/**
 * 版本更新，apk下载器
 *
 */
class HqApkDownloader(context: Context)
{
  private var FContext: Context? = null
  private var FManager: NotificationManager? = null

  init {
    FContext = context
  }

  private fun GetApkUri(apkFile: File): Uri {
    val uri: Uri

    // From Android 7.0, file URIs cannot be handed to another app, so a FileProvider content URI
    // is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      //加载7.0
      uri = QhUriUtils.GetUriForFileByFileProvider(FContext, apkFile)
    } else {
      uri = Uri.fromFile(apkFile)
    }

    return uri
  }

  //打开安装界面
  private fun installApk(file: File) {
    val uri = GetApkUri(file)

    val install = Intent(Intent.ACTION_VIEW)
    install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    install.addCategory(Intent.CATEGORY_DEFAULT)
    // Lets the installer read the content URI.
    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    install.setDataAndType(uri, "application/vnd.android.package-archive")
    FContext!!.startActivity(install)
  }

  //展示通知界面
  private fun showNotificationProgress(title: String, icon: Int, progress: Int, file: File?) {
    var str = "当前下载进度: " + progress + "%"

    val builder = Notification.Builder(FContext)
    builder.setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(str)
        .setAutoCancel(false)
        .setOngoing(true)
        .setProgress(100, progress, false)

    // Only the final notification gets a tap-to-install intent.
    if (progress == 100 && file != null) {//下载完成
      //点击安装
      builder.setContentText("下载完毕，点击安装")

      val uri = GetApkUri(file)

      val intent = Intent(Intent.ACTION_VIEW)
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      intent.addCategory(Intent.CATEGORY_DEFAULT)
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

      intent.setDataAndType(uri, "application/vnd.android.package-archive")
      // FLAG_ONE_SHOT lets the pending intent fire only once.
      val pendingIntent = PendingIntent.getActivity(FContext, 10001, intent, PendingIntent.FLAG_ONE_SHOT)
      builder.setContentIntent(pendingIntent)
    }

    val notification = builder.build()
    // Assigning, not or-ing, replaces the builder's flags, so the ongoing flag is dropped and the
    // notification clears when tapped.
    notification.flags = Notification.FLAG_AUTO_CANCEL

    // The same id 0 every time, so each update replaces the one notification.
    FManager!!.notify(0, notification)
  }

  fun Start(url: String, savefile: String, title: String, icon: Int) {
    FManager = FContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    HqWebApiBase.HttpGetFile(url, savefile, { prog ->
      if (prog <= 100) {
        showNotificationProgress(title, icon, prog, null)
      }
    }, { file ->
      showNotificationProgress("", icon, 100, file)
      // The final notification is posted even without a file, but the install is opened only with
      // one.
      if (file != null) {
        //打开安装界面
        installApk(file)
      }
    })
  }
}
