package com.talrara.heqia.client

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.talrara.heqia.core.HqEEApplication
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.HqBackableActivity
import com.talrara.utils.HqApkDownloader
import com.talrara.utils.HqAppVersionInfo
import com.talrara.utils.HqVersionChecker
import com.talrara.utils.HqVersionUpgrader
import com.melnoto.fileutils.QhFileUtils
import com.melnoto.netutils.QhNetUtils
import org.xutils.image.ImageOptions
import org.xutils.x
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class HqAboutActivity : HqBackableActivity() {

  private fun CheckNewVersion(currentVersion: String) {
    if (QhNetUtils.IsNetworkConnected(this)) {
      // The callback gets either version info or an error message; if the info is null and the
      // message is empty, the user sees nothing.
      HqVersionChecker.CheckNewVersion(packageName, currentVersion) { versionInfo: HqAppVersionInfo?, erMsg: String? ->
        if (versionInfo != null) ShowNewVersionInfo(versionInfo)
        else if (!TextUtils.isEmpty(erMsg)) {
          Toast.makeText(this, erMsg, Toast.LENGTH_LONG).show()
        }
      }
    } else {
      Toast.makeText(this, R.string.network_disconnected, Toast.LENGTH_LONG).show()
    }
  }

  override fun SetContentView() {
    setContentView(R.layout.activity_about)
    SetupActionbar(R.id.toolbar)
  }

  private fun ShowNewVersionInfo(info: HqAppVersionInfo) {
    // The lambda carries the download of info.Url; when it runs is decided by HqVersionUpgrader.
    HqVersionUpgrader.ShowNewVersionInfo(this, info) { DownloadApkAndInstall(info.Url) }
  }

  private fun  DownloadApkAndInstall(url: String) {
    // The file name comes from the URL, so two releases with the same file name are saved to the
    // same path.
    val saveTo = File(HqEEApplication.instance!!.GetAppStoragePath(), QhFileUtils.getFileName(url))
    val downloader = HqApkDownloader(this)
    downloader.Start(url, saveTo.absolutePath, getString(R.string.apkdownloading), R.mipmap.ic_launcher)
    Toast.makeText(this, R.string.begin_upgrade, Toast.LENGTH_SHORT).show()
  }

  override fun SetupActivity() {
    super.SetupActivity()
    InitView()
  }

  fun InitView() {
    // Both singletons are force-unwrapped, so this throws a NullPointerException if the
    // application or the platform core has no instance or product yet.
    val appVer = HqEEApplicationEx.instance!!.GetVersion()
    val product = HqPlatformCore.instance!!.Product!!

    findViewById<TextView>(R.id.text_version).text = getString(R.string.about_version, appVer)
    findViewById<TextView>(R.id.label_appname).text = product.Product
    findViewById<TextView>(R.id.label_product).text = getString(R.string.server_version, product.Version, product.copyright)

    // The version read above is captured once, so each tap checks against the value from when the
    // view was built.
    findViewById<View>(R.id.label_checknewver).setOnClickListener {
      CheckNewVersion(appVer)
    }

    val imageOptions = ImageOptions.Builder()
      .setFailureDrawableId(R.mipmap.ic_launcher)
      .setLoadingDrawableId(R.mipmap.ic_launcher)
      .build()

    x.image().bind(findViewById<ImageView>(R.id.imgproducticon), HqPlatformCore.instance!!.Product!!.Icon, imageOptions)

    val dateFormat = SimpleDateFormat("yyyy")
    val currDate = dateFormat.format(Date())
    findViewById<TextView>(R.id.textView3).text = String.format(getString(R.string.copyright_date), currDate)
  }

}
