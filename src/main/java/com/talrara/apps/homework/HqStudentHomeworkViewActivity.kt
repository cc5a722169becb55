/*
 * Shows one homework item to a student, loaded from either a serialized HqHomeWork extra or a note
 * file path extra, inside an HqHomeworkViewCommonFragment. SetContentView builds the screen, then
 * passes each loaded QhNoteFile to the local init lambda. init swaps in a new fragment, sets the
 * title and hands the data to the fragment. In landscape the toolbar is hidden and a round back
 * button is shown instead, and onConfigurationChanged keeps that switch in step on rotation.
 */
package com.talrara.apps.homework

import android.content.res.Configuration
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.fragments.HqHomeworkViewCommonFragment
import com.talrara.apps.homework.utils.HqHomeworkConvertor
import com.talrara.hqcommon.HqBaseActivity
import com.melnoto.qhnote.Bean.QhNoteFile

class HqStudentHomeworkViewActivity : HqBaseActivity() {

    internal var FFragment: HqHomeworkViewCommonFragment? = null
    private var FToolbar: Toolbar? = null
    private var FImgBack: ImageView? = null

    override fun SetContentView() {
        setContentView(R.layout.activity_student_homework_view)
        SetupActionbar(R.id.toolbar)
        FToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        FImgBack = findViewById<View>(R.id.iv_back_round) as ImageView
        FImgBack!!.setOnClickListener { finish() }
        // Sets the starting toolbar and back-button visibility, because onConfigurationChanged
        // only runs on later rotations.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        FImgBack!!.visibility = if (landscape) View.VISIBLE else View.GONE
        FToolbar!!.visibility = if (landscape) View.GONE else View.VISIBLE

        // Defaults to false when the extra is missing and is passed unchanged to the fragment's
        // SetData.
        val signned = intent.getBooleanExtra("signned", false)

        // Each call creates a fresh fragment, so a second call replaces the first one.
        val init = { it: QhNoteFile ->
            this@HqStudentHomeworkViewActivity.FFragment = HqHomeworkViewCommonFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragment, this@HqStudentHomeworkViewActivity.FFragment)
            transaction.commit()
            val view = findViewById<View>(R.id.tv_title) as TextView
            view.text = it.GetMeta().title
            fHandler.post { this@HqStudentHomeworkViewActivity.FFragment!!.SetData(it, signned) }
        }

        val ohw = intent.getSerializableExtra("homework")
        if (ohw != null) {
            // A null conversion result is dropped, so the screen keeps no fragment and no title.
            HqHomeworkConvertor.Instance(this).ConvertViewHomework(ohw as HqHomeWork) { if (it != null) init(it) }
        }

        val filepath = intent.getStringExtra("filepath")
        // If both extras are present, init runs once for each, and the file-path fragment replaces
        // the homework one.
        if (filepath != null && !TextUtils.isEmpty(filepath)) {
            val hw = QhNoteFile.FromFile(filepath)
            if (hw != null) {
                // Gives the note file the provider's base URL before it is displayed.
                hw.SetNetImageBaseUrl(HqHomeworkDataProvider.GetBaseUrl())
                init(hw)
            }
        }
    }

    override fun SetupActivity() {
        super.SetupActivity()
        InitMaterialStatusBar(ContextCompat.getColor(this,R.color.colorPrimaryRed))
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        if(newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val decorView = window.decorView
            // Full-screen immersive layout in landscape
            val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            decorView.systemUiVisibility = uiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            FToolbar!!.visibility = View.GONE
            FImgBack!!.visibility = View.VISIBLE
        } else {
            val decorView = window.decorView
            // Clearing every flag with 0 leaves immersive mode when the device returns to
            // portrait.
            decorView.systemUiVisibility = 0
            FToolbar!!.visibility = View.VISIBLE
            FImgBack!!.visibility = View.GONE
        }
        // Skipped until init has run. FFragment stays null until a homework or note file has been
        // loaded.
        FFragment?.RefreshAdapter()
        super.onConfigurationChanged(newConfig)
    }
}
