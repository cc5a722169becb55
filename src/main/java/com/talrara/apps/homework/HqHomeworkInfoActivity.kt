/*
 * Shows one homework passed in the "homework" intent extra, and lets the user open its content,
 * view hand-ins, or delete it. SetupActivity stores the extra in FHomework, wires the clickable
 * panels in InitControls, then LoadData refetches the homework by ID and InitContentView fills in
 * times, the sign-in flag and attachment icons. Deletion runs from the toolbar item through a
 * confirmation dialog to DeleteHomework, which reports RESULT_OK to the caller. Result codes from
 * the hand-in screen are passed on as this activity's own result.
 */
package com.talrara.apps.homework

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.utils.HqHomeworkColorUtils
import com.talrara.apps.homework.utils.HqHomeworkLauncher
import com.talrara.hqcommon.HqBackableActivity
import com.melnoto.drawingutils.QhUIUtils
import com.melnoto.fileutils.QhFileUtils

import java.text.SimpleDateFormat

class HqHomeworkInfoActivity : HqBackableActivity() {
    /**
     * Set in SetupActivity and replaced by the fetched copy in LoadData; most methods dereference
     * it with !!, so it must be set before they run.
     */
    var FHomework: HqHomeWork? = null
    /**
     * Passed when opening the hand-in details screen so its result comes back through
     * onActivityResult.
     */
    private val REQUEST_CODE_VIEW_SUBMIT = 0x66

    /**
     * Does nothing without a homework. No error message and success true closes the screen with
     * RESULT_OK. No message with success false or null shows a generic failure toast. A non-empty
     * message is shown as given.
     */
    fun DeleteHomework() {
        if (FHomework != null)
            HqHomeworkDataProvider.Instance!!.DeleteHomeWork(FHomework!!.ID) { success: Boolean?, errMessage: String? ->
                if (errMessage.isNullOrEmpty()) {
                    if (success == true) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    else {
                        runOnUiThread {
                            Toast.makeText(
                                this@HqHomeworkInfoActivity,
                                "删除失败！",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                else {
                    runOnUiThread {
                        Toast.makeText(
                            this@HqHomeworkInfoActivity,
                            errMessage,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    /**
     * Returns early when there is no homework. addTime is parsed as a full timestamp and shown as
     * month, day, hour and minute, dropping year and seconds. endDate is shown as month and day
     * only.
     */
    fun InitContentView() {
        if (FHomework == null) return

        val txtContent = findViewById<TextView>(R.id.tv_content)
        txtContent.text = FHomework!!.name
        // 时间
        val txtAddTime = findViewById<TextView>(R.id.tv_addtime)
        val t = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            .parse(FHomework!!.addTime)
        val t2 = SimpleDateFormat("MM月dd日 HH:mm").format(t)
        txtAddTime.text = t2

        val txtSign = findViewById<TextView>(R.id.tv_sign)
        txtSign.text = if (FHomework!!.needSign) "需要" else "不需要"

        // 限时
        val txtEndTime = findViewById<TextView>(R.id.tv_endtime)
        val t3 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            .parse(FHomework!!.endDate)
        val t4 = SimpleDateFormat("MM月dd日").format(t3)
        txtEndTime.text = t4

        // 附件文件
        val pnlFiles = findViewById<LinearLayout>(R.id.pnl_files)
        // Adds one square icon per attachment, chosen by file extension and sized by icon_size.
        // Icons are appended after any views the panel already holds.
        for (att in FHomework!!.files) {
            val name = att.name
            // Requires every attachment to have a name.
            val fileIconName = QhFileUtils.getExtensionName(name!!)
            val fileIcon = QhFileUtils.getFileIconResId(this, fileIconName)

            val imgView = ImageView(this)
            val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.width =resources.getDimensionPixelOffset(R.dimen.icon_size)
            lp.height =resources.getDimensionPixelOffset(R.dimen.icon_size)
            imgView.layoutParams = lp
            imgView.setImageResource(fileIcon)
            pnlFiles.addView(imgView)
        }
    }

    fun InitControls() {
        val imgThumb = findViewById<View>(R.id.iv_thumb)
        imgThumb.setBackgroundColor(HqHomeworkColorUtils.getRandomColor(FHomework!!.name))
        val txtTitle = findViewById<TextView>(R.id.tv_name)
        txtTitle.text = FHomework!!.name

        val viewContent = findViewById<View>(R.id.pnl_view_content)
        viewContent.setOnClickListener{
            if (!QhUIUtils.isFastClick()) {
                // The fetched result is not used; the launcher receives the current FHomework.
                HqHomeworkDataProvider.Instance!!.GetWorkById(FHomework!!.ID)
                { _, _ ->
                    HqHomeworkLauncher.ShowTeacherHomeworkViewActivity(this, FHomework!!) }
            }
        }

        val viewHandIn = findViewById<View>(R.id.pnl_view_handin)
        viewHandIn.setOnClickListener{
            if (QhUIUtils.isFastClick() == false) {
                HqHomeworkLauncher.ShowHomeworkDetailsActivity(this, FHomework!!, REQUEST_CODE_VIEW_SUBMIT)
            }
        }
    }

    /**
     * Closes the activity when no data provider exists. Otherwise it refetches by ID, keeping the
     * intent copy until the fetch returns. Only an empty or null error message with a non-null
     * homework updates the content. Any other outcome shows the message as a toast.
     */
    fun LoadData() {
        if (HqHomeworkDataProvider.Instance == null) {
            finish()
            return
        }

        HqHomeworkDataProvider.Instance!!.GetWorkById(FHomework!!.ID) { h, s ->
            if ((s == null || s.isEmpty()) && h != null) {
                FHomework = h
                InitContentView()
            }
            else
                Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
        }
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_homework_info)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        SetupActionbar(R.id.toolbar)
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimaryRed))

        // The extra must be present and be an HqHomeWork, or the cast throws. It is read before
        // InitControls and LoadData because both use FHomework.
        FHomework = intent.getSerializableExtra("homework") as HqHomeWork
        InitControls()
        LoadData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwards the result code of any child activity, whatever its request code.
        setResult(resultCode)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Item ID 1 is the value onOptionsItemSelected checks.
        val mi = menu.add(0, 1, 1, R.string.delete)
        mi.setIcon(R.mipmap.ic_delete)
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        if (item?.itemId == 1) {
            // The dialog cannot be dismissed by tapping outside it; only the positive button
            // starts deletion.
            var dlgBuider = AlertDialog.Builder(this)
            dlgBuider.setTitle(R.string.app_name)
                .setMessage(R.string.confirm_delete_work)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok) { _, _ ->
                    DeleteHomework()
                }
            dlgBuider.show()
        }

        // Returns true for every item, not only the delete item.
        return true
    }
}
