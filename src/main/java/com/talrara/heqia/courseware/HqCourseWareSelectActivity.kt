/*
 * Lets the user pick a courseware from a list fragment, then either play it or hand it back to the
 * calling activity as the result. Setup makes sure the course data provider exists, puts the list
 * fragment in place and wires up the buttons. Each item click stores the courseware in
 * FCurCourseware, which both buttons read. The bottom bar with the buttons slides in on the first
 * selection.
 */
package com.talrara.heqia.courseware

import android.app.Activity
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import com.talrara.heqia.courseware.classes.HqCourseDataProvider
import com.talrara.heqia.courseware.classes.HqCourseWare
import com.talrara.heqia.courseware.fragments.HqSelectCourseWareListFragment
import com.talrara.heqia.courseware.utils.HqCwActivityLauncher
import com.talrara.hqcommon.HqAppActivity
import com.melnoto.fileutils.QhUriUtils
import java.io.File
import java.io.Serializable

class HqCourseWareSelectActivity : HqAppActivity() {

    private var FFragment:HqSelectCourseWareListFragment? = null
    private  var FPnlBottomBar:LinearLayout? = null
    private  var FCurCourseware:HqCourseWare? = null

    override fun SetContentView() {
        setContentView(R.layout.activity_course_ware_select)
        // The provider is set up only when no instance exists yet, so later openings of this
        // screen reuse it.
        if (HqCourseDataProvider.getInstance() == null)
            HqCourseDataProvider.Init(fServerUrl,fApiKey)

        InitControls()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // The action bar is the fragment's toolbar, so this needs InitControls to have created
        // FFragment; the title is cleared on every resume.
        setSupportActionBar(FFragment!!.GetActionBar())
        supportActionBar?.title = ""
    }

    private fun InitControls()
    {
        FPnlBottomBar = findViewById(R.id.pnl_bottom_bar) as LinearLayout
        FFragment = HqSelectCourseWareListFragment()

        val trans = supportFragmentManager.beginTransaction()
        trans.replace(R.id.fragment,FFragment)
        trans.commit()

        // A new click only replaces the stored courseware; the slide-in animation runs only while
        // the bar is still GONE.
        FFragment!!.OnCourseItemClicked = {
            cw ->
            FCurCourseware = cw
            if (FPnlBottomBar!!.visibility == View.GONE)
            {
                FPnlBottomBar!!.visibility = View.VISIBLE
                FPnlBottomBar!!.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_bottom_in))
            }
            findViewById<View>(R.id.btn_play).isEnabled = true
            findViewById<View>(R.id.btn_ok).isEnabled = true
        }

        findViewById<View>(R.id.btn_play).setOnClickListener {
            if (FCurCourseware != null) {
                HqCwActivityLauncher.PlayCourseWare(this,FCurCourseware!!.saveFilePath,FCurCourseware!!.name)
            }
        }

        findViewById<View>(R.id.btn_ok).setOnClickListener {
            if (FCurCourseware!=null)
            {
                // This reuses the intent that started this activity as the result, so the caller's
                // own extras come back along with the file-provider URI and the courseware under
                // "result".
                val intent = intent
                intent.setData(QhUriUtils.GetUriForFileByFileProvider(this@HqCourseWareSelectActivity, File(FCurCourseware!!.saveFilePath)))
                intent.putExtra("result",FCurCourseware as Serializable)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }
}
