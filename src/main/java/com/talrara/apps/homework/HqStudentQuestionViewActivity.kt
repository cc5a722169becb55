/*
 * Shows one homework question as a note file inside an HqHomeworkViewCommonFragment, with chrome
 * that changes with screen orientation. SetContentView wires the views, then loads the note from
 * the "question" extra (converted asynchronously) or from the file named by the "filepath" extra.
 * Both routes end in the local showFile lambda, which keeps FFragment pointing at the current
 * fragment for onConfigurationChanged to refresh.
 */
package com.talrara.apps.homework

import android.content.res.Configuration
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.classes.HqQuestion
import com.talrara.apps.homework.fragments.HqHomeworkViewCommonFragment
import com.talrara.apps.homework.utils.HqHomeworkConvertor
import com.talrara.hqcommon.HqBaseActivity
import com.melnoto.qhnote.Bean.QhNoteFile

class HqStudentQuestionViewActivity : HqBaseActivity() {
    /**
     * Null until a note has been shown, which is why onConfigurationChanged reaches it with a safe
     * call.
     */
    var FFragment: HqHomeworkViewCommonFragment? = null
    private var FToolbar: Toolbar? = null
    private var FImgBack: ImageView? = null
    
    override fun SetContentView() {
        setContentView(R.layout.activity_student_homework_view)

        SetupActionbar(R.id.toolbar)
        FToolbar = findViewById(R.id.toolbar) as Toolbar
        FImgBack = findViewById(R.id.iv_back_round) as ImageView
        FImgBack!!.setOnClickListener { finish() }
        // In landscape the toolbar is hidden and a round back button that finishes the activity
        // replaces it; in portrait the reverse, matching onConfigurationChanged.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        FImgBack!!.visibility = if (landscape) View.VISIBLE else View.GONE
        FToolbar!!.visibility = if (landscape) View.GONE else View.VISIBLE

        // A new fragment is built on every call, so if both extras yield a note the second
        // replaces the first. SetData is posted rather than called directly because commit() only
        // schedules the transaction.
        val showFile = { noteFile: QhNoteFile ->
            FFragment = HqHomeworkViewCommonFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragment, FFragment)
            transaction.commit()

            (findViewById(R.id.tv_title) as TextView).text = noteFile.GetMeta().title

            FHandler.post { FFragment!!.SetData(noteFile) }
        }

        val question = intent.getSerializableExtra("question") as HqQuestion?
        if (question != null) {
            // A null result from the conversion shows nothing.
            HqHomeworkConvertor.Instance(this).ConvertViewQuestion(question) { noteFile: QhNoteFile? ->
                if (noteFile != null) {
                    showFile(noteFile)
                }
            }
        }

        val filepath = intent.getStringExtra("filepath")
        if (filepath != null && !TextUtils.isEmpty(filepath)) {
            val noteFile = QhNoteFile.FromFile(filepath)
            if (noteFile != null) {
                // Notes read from disk get the data provider's base URL for their network images.
                noteFile.SetNetImageBaseUrl(HqHomeworkDataProvider.GetBaseUrl())
                showFile(noteFile)
            }
        }
    }

    override fun SetupActivity() {
        super.SetupActivity()
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimaryRed))
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // A null configuration takes the portrait branch, where systemUiVisibility is reset to 0
        // and every flag set here is dropped.
        if (newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // immersive sticky fullscreen with hidden navigation bar
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            FToolbar!!.visibility = View.GONE
            FImgBack!!.visibility = View.VISIBLE
        }
        else {
            window.decorView.systemUiVisibility = 0
            FToolbar!!.visibility = View.VISIBLE
            FImgBack!!.visibility = View.GONE
        }
        // Runs for both orientations; it does nothing before the first note is shown.
        FFragment?.RefreshAdapter()

        super.onConfigurationChanged(newConfig)
    }
}
