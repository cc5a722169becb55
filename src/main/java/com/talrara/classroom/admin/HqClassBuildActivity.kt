/*
 * Drives a wizard that builds a new HqClass across a three-page pager: an info page, a user page
 * and a success page. Both editing fragments read the one shared HqClass through the
 * CallFromFragment lambda. Next asks the current fragment's setClass() to accept its input before
 * moving on, and on the user page it saves the class through HqClassDataProvider. A successful
 * save sends an app event, sets RESULT_OK and moves the pager forward. Back, the toolbar home
 * button and Prev step back only from the user page, and otherwise leave the screen.
 */
package com.talrara.classroom.admin

import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import com.talrara.classroom.R
import com.talrara.classroom.classes.HqClass
import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.classroom.utils.HqAppEventUtils
import com.talrara.hqcommon.HqBaseActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqViewPagerAdapter
import com.talrara.hqcommon.controls.NoScrollViewPager

class HqClassBuildActivity : HqBaseActivity() {

    private var FViewPager: NoScrollViewPager? = null
    private var FClass: HqClass? = null

    private var FFragmentArray: Array<HqBaseFragmentV4>? = null
    private var FFragmentAdapter: HqViewPagerAdapter? = null

    private var btnPrev: Button? = null
    private var btnNext: Button? = null

    /**
     * Stops a second CreateCoache request while one is pending. It is cleared only on failure, so
     * after a successful save further Next taps cannot submit the class again.
     */
    private var isSaving: Boolean = false
    internal var FListTvNavs: ArrayList<TextView> = ArrayList()

    /**
     * Reads FClass only when a fragment calls it, so it throws if it is called before
     * SetupActivity has assigned a class.
     */
    val CallFromFragment: () -> HqClass = { FClass!! }

    override fun SetContentView() {
        setContentView(R.layout.activity_class_build)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        SetupActionbar(R.id.toolbar)
        // Each setup starts from an empty HqClass that both editing fragments then fill in.
        FClass = HqClass()
        InitControls()
    }

    private fun InitControls() {
        FViewPager = findViewById(R.id.viewPager) as NoScrollViewPager

        FFragmentArray = arrayOf(HqClassBuildInfoFragment(CallFromFragment),
                HqClassBuildUserFragment(CallFromFragment),
                HqClassBuildSuccessFragment())
        FFragmentAdapter = HqViewPagerAdapter(supportFragmentManager, FFragmentArray!!)
        FViewPager!!.setAdapter(FFragmentAdapter)

        btnPrev = findViewById(R.id.btnPrev) as Button
        btnNext = findViewById(R.id.btnNext) as Button

        FListTvNavs.add(findViewById(R.id.nav_info) as TextView)
        FListTvNavs.add(findViewById(R.id.nav_user) as TextView)

        // The pager opens on page 0, so the info label starts highlighted.
        refreshNavTitleStyle(0)

        FViewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(i: Int) {
                // Only two nav labels exist, at indices 0 and 1. The success page at index 2 has
                // none, and passing 2 would index past the end of FListTvNavs.
                if (i < 2){
                    refreshNavTitleStyle(i)
                }
                // Lets each fragment refresh itself whenever its page becomes the visible one.
                FFragmentArray!![i].OnActivated()
                super.onPageSelected(i)
            }
        })

        InitToolBarEvent()
    }

    private fun InitToolBarEvent() {

        if (btnPrev != null) {
            btnPrev!!.setOnClickListener {

                val i = FViewPager!!.currentItem
                // On page 0 Prev does nothing, since there is no earlier page.
                if (i > 0) FViewPager?.setCurrentItem(i - 1)

                if (btnPrev != null && btnPrev!!.visibility == if (i - 1 == 0) View.GONE else View.VISIBLE) {
                }
            }
        }

        if (btnNext != null) {
            btnNext!!.setOnClickListener {
                val i = FViewPager!!.currentItem
                // If setClass() returns false, the pager stays on the info page and nothing is
                // saved.
                if (i == 0) {
                    val infoFragment = FFragmentAdapter!!.getItem(0) as HqClassBuildInfoFragment
                    if (infoFragment.setClass()) {
                        FViewPager?.setCurrentItem(i + 1)
                    }
                }
                // i was read before the page change above, so one tap that leaves page 0 does not
                // also run this save branch.
                if (i == 1) {
                    val userFragment = FFragmentAdapter!!.getItem(1) as HqClassBuildUserFragment
                    if (userFragment.setClass()) {
                        SaveClass()
                    }
                }
                if (btnPrev != null && btnPrev!!.visibility == View.VISIBLE) {
                }
            }
        }
    }

    private fun SaveClass() {
        if (!isSaving) {
            isSaving = true
            // Any UI work in the callback goes through runOnUiThread, so it runs on the main
            // thread whichever thread invokes the callback.
            HqClassDataProvider.getInstance()!!.CreateCoache(
                "" + FClass!!.teacher!!.Name, "" + FClass!!.studentName, FClass!!.beginTime, FClass!!.endTime, FClass!!.name, FClass!!.desc
            ) { integer, err ->

                if (integer == null || integer <= 0) {
                    // A null or non-positive result counts as failure: err is shown in a toast and
                    // isSaving is reset so the user can try again.
                    runOnUiThread { Toast.makeText(this@HqClassBuildActivity, err, Toast.LENGTH_SHORT).show() }
                    isSaving = false
                } else {
                    HqAppEventUtils.SendAppEvent(
                        getString(R.string.create_tutor_success),
                        getString(R.string.create_tutor_info, FClass!!.name, FClass!!.teacher!!.NickName, FClass!!.students!!.size.toString(), FClass!!.beginTime, FClass!!.endTime),
                        ""
                    )
                    // Tells the calling activity that a class was created.
                    setResult(RESULT_OK)
                    runOnUiThread { FViewPager?.setCurrentItem(3) }
                }
            }
        }
    }

    fun hideToolBar() {
        // Hides both the step labels panel and the Prev/Next panel.
        var toggleView: View = findViewById(R.id.pnl_nav)
        toggleView.visibility = View.GONE
        toggleView = findViewById(R.id.pnl_toolbar)
        toggleView.visibility = View.GONE
    }

    /**
     * Back steps to the previous page while on the user page; on any other page the default back
     * behaviour runs.
     */
    override fun onBackPressed() {
        if (!goBack()) {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var result = false

        // The toolbar home button works like back, but it calls finish() when there is no page to
        // step back to.
        if (item!!.getItemId() == android.R.id.home) {
            if (!goBack()) {
                finish()
            }
            result = true
        } else {
            result = super.onOptionsItemSelected(item)
        }
        return result
    }

    fun goBack(): Boolean {
        var result = false
        val i = FViewPager!!.currentItem
        // Returns true only on page 1, stepping back through Prev's click handler. For example, on
        // page 1 it goes to page 0 and returns true; on page 0 or page 2 it returns false and the
        // caller leaves the screen.
        if (i > 0 && i < 2) {
            if (btnPrev != null) {
                btnPrev!!.performClick()
            }
            result = true
        }
        return result
    }

    fun refreshNavTitleStyle(i : Int){
        // Sets every label to the dim colour first, so only label i ends up bright; i must be 0 or
        // 1.
        for (node in FListTvNavs){
            node.setTextColor(ContextCompat.getColor(this@HqClassBuildActivity, R.color.light_white))
        }
        FListTvNavs[i].setTextColor(ContextCompat.getColor(this@HqClassBuildActivity, R.color.bright_white))
    }
}
