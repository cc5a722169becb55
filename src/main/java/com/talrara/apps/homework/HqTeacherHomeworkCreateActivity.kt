/*
 * Runs a two-page wizard in which a teacher writes a homework item and then publishes it, building
 * one HqHomeWork object step by step. Page 0 holds HqHomeworkInfoFragment and page 1 holds
 * HqHomeworkSetttingFragment. FCurrentFragment follows the visible page and decides what the
 * single menu item and the back action do. The menu item first asks the info fragment for content
 * and attachments and moves to page 1. On page 1 it asks for settings, shows a loading dialog and
 * calls SaveHomework. A successful save returns the new homework to the caller as a result extra
 * and finishes the activity.
 */
package com.talrara.apps.homework

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Toast
import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.fragments.HqHomeworkInfoFragment
import com.talrara.apps.homework.fragments.HqHomeworkSetttingFragment
import com.talrara.apps.homework.utils.HqLoadingUtils
import com.talrara.hqcommon.HqBaseActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqViewPagerAdapter
import com.melnoto.drawingutils.QhBitmapUtils
import com.melnoto.drawingutils.QhUIUtils
import java.io.File
import java.io.Serializable

class HqTeacherHomeworkCreateActivity : HqBaseActivity() {
    private var FViewPager: ViewPager? = null
    private var FMenuItemNext:MenuItem? = null
    private var FAdapter: HqViewPagerAdapter? = null
    /**
     * Created in InitControls. FillInfo sets its name and files, FillSettings sets its dates and
     * targets, and SaveHomework reads all of them.
     */
    private var FHomework:HqHomeWork? = null
    /**
     * Starts as the page-0 fragment and is reassigned in onPageSelected. The type checks on it
     * choose what the menu item and back do.
     */
    private var FCurrentFragment:HqBaseFragmentV4? = null

    /**
     * Holds the loading dialog between ShowLoading and CloseLoading.
     */
    var dialog:AlertDialog? = null
    private var FLoadingDialog: AlertDialog? = null

    override fun SetContentView() {
        setContentView(R.layout.activity_homework_arrange)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimaryRed))
        SetupActionbar(R.id.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        InitControls()
    }

    /**
     * Passes each touch-down to QhUIUtils.HideKeyboard with the focused view, then lets normal
     * dispatch continue.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            QhUIUtils.HideKeyboard(ev, currentFocus, this)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Sends the system back button through onGoBack, so it behaves the same as the toolbar up
     * arrow.
     */
    override fun onBackPressed() {
        onGoBack()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // The item id 1 is what onOptionsItemSelected matches. The title starts as next and
        // becomes publish on page 1.
        FMenuItemNext = menu.add(0, 1, 1, R.string.next)
        FMenuItemNext!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var handled:Boolean = true

        if ( item?.itemId == 1) {
            if (FCurrentFragment is HqHomeworkInfoFragment) {
                FillInfo()
            } else if (FCurrentFragment is HqHomeworkSetttingFragment) {
                FillSettings()
            }
        } else if (item?.itemId == android.R.id.home) {
            onGoBack()
        } else {
            handled = super.onOptionsItemSelected(item)
        }


        return handled
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Hands a callback to the info fragment. Empty content shows a toast and keeps the page.
     * Otherwise it stores the name and attachments and scrolls to page 1.
     */
    private fun FillInfo() {
        (FCurrentFragment as HqHomeworkInfoFragment).OnInfoCompleted {content, attachments ->
            if (content.isEmpty()) {
                Toast.makeText(this, "请填写作业内容！", Toast.LENGTH_SHORT).show()
            } else {
                if ( FHomework != null ) {
                    FHomework?.Name = content
                    FHomework?.Files = attachments
                }

                FViewPager!!.setCurrentItem(1, true)
                FMenuItemNext!!.setTitle(R.string.publish)
            }
        }
    }

    /**
     * Requires at least one grade or one student. IDs are sent as strings, so grades with IDs 3
     * and 7 become ["3","7"].
     */
    private fun FillSettings() {
        (FCurrentFragment as HqHomeworkSetttingFragment).OnSettingCompleted { endDate, needSign, grades, students ->

            if (grades.count() == 0 && students.count() == 0) {
                Toast.makeText(this@HqTeacherHomeworkCreateActivity, "请选择班级或学生！", Toast.LENGTH_SHORT).show()
            } else {
                // Disables the menu item before saving, which blocks a second publish until
                // CloseLoading runs.
                ShowLoading()

                val gids:ArrayList<String> = arrayListOf()
                grades.forEach { gids.add(it.ID.toString()) }

                val sids:ArrayList<String> = arrayListOf()
                students.forEach { sids.add(it.ID.toString()) }

                if (FHomework != null ) {
                    FHomework?.EndDate = endDate
                    FHomework?.NeedSign = needSign
                    FHomework?.Orgs = gids
                    FHomework?.Users = sids
                }

                SaveHomework()
            }
        }
    }

    fun InitControls() {
        FHomework = HqHomeWork()

        FViewPager = findViewById(R.id.viewpager) as ViewPager
        // This array fixes the page order. onPageSelected indexes it and FillInfo's
        // setCurrentItem(1) depends on it.
        val fragments = arrayOf<HqBaseFragmentV4>(HqHomeworkInfoFragment(), HqHomeworkSetttingFragment())

        FAdapter = HqViewPagerAdapter(supportFragmentManager, fragments)
        FCurrentFragment = fragments[0]

        FViewPager!!.adapter = FAdapter
        FViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                FCurrentFragment = fragments[position]
                FMenuItemNext?.setTitle(if (position == 0) R.string.next else R.string.publish)
            }
        })
    }

    /**
     * On the info page it asks for confirmation before finishing. On the settings page it returns
     * to page 0, and FHomework keeps the values already stored.
     */
    fun onGoBack() {
        if (FCurrentFragment is HqHomeworkInfoFragment) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.quit_from_creat_msg)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定"){ dialog, which ->
                        dialog.dismiss()
                        finish()
                    }.show()
        } else {
            FViewPager!!.setCurrentItem(0, true)
            FMenuItemNext!!.setTitle(R.string.next)
        }
    }

    fun ShowLoading() {
        FMenuItemNext!!.isEnabled = false
        dialog = HqLoadingUtils.ShowLoadingDialog(this,"发布中...")
    }

    fun CloseLoading() {
        FMenuItemNext!!.isEnabled = true
        dialog?.dismiss()
    }

    /**
     * Splits the attachments into ones referenced by server ID and local files to upload, then
     * submits everything through the data provider.
     */
    fun SaveHomework() {
        val homework = FHomework?:return

        var fids = ""
        var fnames = ""
        val files:MutableList<String> = mutableListOf()

        if (homework.Files.count() > 0) {
            for (attachment in homework.Files) {
                // attachments without a local path are already on the server and are sent by id
                if (attachment.FilePath == null || attachment.FilePath.isNullOrEmpty()) {
                    // For example, server attachments with IDs 5 and 9 named a.png and b.png give
                    // fids "5,9" and fnames "a.png,b.png" after the trailing comma is trimmed.
                    fids += attachment.ID.toString() + ","
                    fnames += attachment.Name + ","
                } else {
                    // Local files are passed through QhBitmapUtils.compressImageFile. If the
                    // result has length 0, the original path and attachment name are used instead.
                    val uploadfile: File = QhBitmapUtils.compressImageFile(File(attachment.FilePath!!), 1);
                    if ( uploadfile.length() > 0 ) {
                        files.add(uploadfile.absolutePath);
                        // fnames collects names of both kinds in loop order. Its entries therefore
                        // do not line up one-to-one with fids or with files alone.
                        fnames += uploadfile.name + ","
                    } else {
                        files.add(attachment.FilePath!!);
                        fnames += attachment.Name + ","
                    }
                }
            }

            // Removes the trailing commas. With no attachments, both strings stay as initialised
            // and files stays empty.
            fnames = fnames.trimEnd(',')
            fids = fids.trimEnd(',')
        }

        val provider = HqHomeworkDataProvider.getInstance()
        provider?.AddNewHomework(
                name = homework.Name,
                needsign = homework.NeedSign,
                endtime = homework.EndDate,
                orgs = homework.Orgs.toTypedArray(),
                users = homework.Users.toTypedArray(),
                fileids = fids,
                filenames = fnames,
                files = files) { newhomework: HqHomeWork?, error: String? ->
            runOnUiThread { CloseLoading() }
            // CloseLoading is posted to the UI thread first. On success the new homework is put
            // under the "homework" extra with RESULT_OK and the activity finishes. On failure the
            // error text is shown and the user stays on the settings page.
            if (newhomework != null) {
                val intent = Intent()
                intent.putExtra("homework", newhomework as Serializable)

                this.setResult(Activity.RESULT_OK, intent)

                runOnUiThread {
                    Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show()
                }

                finish()
            } else {
                runOnUiThread {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
