/*
 * Runs a three-page wizard for creating a live session: an info page, a user page and a success
 * page in a pager that does not swipe. The two input fragments share one HqLive through the
 * CallFromFragment lambda and write their input into it. The Next button asks the current
 * fragment's setClass to accept its input before going on, and on the user page it submits the
 * live through HqLiveDataProvider.CreateLive. Prev, the system back key and the toolbar home
 * button step backwards. SetupActivity must create FLive before InitControls runs, because the
 * lambda dereferences it.
 */
package com.talrara.classroom.admin

import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.talrara.classroom.R
import com.talrara.classroom.classes.HqLive
import com.talrara.classroom.classes.HqLiveDataProvider
import com.talrara.classroom.utils.HqAppEventUtils
import com.talrara.hqcommon.HqBaseActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqViewPagerAdapter
import com.talrara.hqcommon.controls.NoScrollViewPager

class HqLiveBuildActivity : HqBaseActivity() {

    /**
     * Pager positions follow array order (0 info, 1 user, 2 success), and the Next handler's casts
     * of getItem(0) and getItem(1) depend on that order.
     */
    private var FFragmentAdapter: HqViewPagerAdapter? = null
    private var FFragmentArray: Array<HqBaseFragmentV4?>? = null
    private var btnPrev: Button? = null
    private var btnNext: Button? = null
    private var FLive: HqLive? = null
    private var FViewPager: NoScrollViewPager? = null
    /**
     * Blocks a second CreateLive request while one is pending; only the failure callback clears
     * it.
     */
    private var isSaving: Boolean = false

    /**
     * Holds labels for the two input pages only, so the success page has no entry here.
     */
    internal var FListTvNavs = ArrayList<TextView>()

    // Gives the step fragments access to the live being built
    val CallFromFragment = { FLive!! }

    private fun InitControls() {
        this.FViewPager = this.findViewById<View>(R.id.viewPager) as NoScrollViewPager

        // The fragments receive the lambda rather than the HqLive itself, so FLive is read only
        // when a fragment calls it.
        val fragment0 = HqLiveBuildInfoFragment(CallFromFragment)
        val fragment1 = HqLiveBuildUserFragment(CallFromFragment)
        val fragment2 = HqLiveBuildSuccessFragment()
        FFragmentArray = arrayOf<HqBaseFragmentV4?>(fragment0, fragment1, fragment2)
        FFragmentAdapter = HqViewPagerAdapter(supportFragmentManager, FFragmentArray!!)
        FViewPager!!.adapter = FFragmentAdapter

        btnPrev = this.findViewById<View>(R.id.btnPrev) as Button
        btnNext = this.findViewById<View>(R.id.btnNext) as Button

        FListTvNavs.add(this.findViewById<View>(R.id.nav_info) as TextView)
        FListTvNavs.add(this.findViewById<View>(R.id.nav_user) as TextView)
        refreshNavTitleStyle(0)


        FViewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Position 2 is the success page, which has no nav label, so passing it would
                // index past the two-entry list.
                if (position < 2)
                    refreshNavTitleStyle(position)

                val f = FFragmentArray!![position]
                // Each selection notifies the fragment, so it can refresh from the shared live.
                f!!.OnActivated()

                super.onPageSelected(position)
            }
        })
        this.InitToolBarEvent()
    }


    private fun InitToolBarEvent() {
        btnPrev?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Captured before the move, then decremented to get the new page: from page 1 this
                // moves to 0, and --nItem gives 0, which hides Prev.
                var nItem = FViewPager!!.currentItem

                if (nItem > 0)
                    FViewPager?.setCurrentItem(nItem - 1)

                if (btnPrev != null)
                    btnPrev?.setVisibility(if (--nItem == 0) View.GONE else View.VISIBLE)
            }
        })
        btnNext?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val nItem = FViewPager!!.getCurrentItem()
                if (nItem == 0) {
                    val fragment = FFragmentAdapter!!.getItem(0) as HqLiveBuildInfoFragment
                    // A false result keeps the pager on the info page.
                    if (fragment.setClass()) {
                        FViewPager?.setCurrentItem(nItem + 1)
                    }
                }

                if (nItem == 1) {
                    val fragment = FFragmentAdapter!!.getItem(1) as HqLiveBuildUserFragment
                    if (fragment.setClass()) {
                        // The user page does not advance here; paging forward happens in
                        // SaveClass's success branch.
                        SaveClass()
                    }
                }

                if (btnPrev != null && FViewPager!!.currentItem > 0)
                    btnPrev?.setVisibility(View.VISIBLE)
            }
        })
    }

    private fun SaveClass() {
        if (isSaving) return

        isSaving = true

        var provider = HqLiveDataProvider.Instance
        // sender is a nullable success flag, treated as false when null, and result is the message
        // shown on failure; the callback may run off the UI thread, hence runOnUiThread.
        provider!!.CreateLive(FLive!!.name, FLive!!.desc, FLive!!.maxUsers, FLive!!.beginTime, FLive!!.endTime, "" + FLive!!.teacher!!.Name) { sender, result->
            if (sender ?: false) {
                var sEventDetai = getString(R.string.create_live_info, FLive!!.name, FLive!!.teacher!!.NickName, FLive!!.maxUsers.toString(), FLive!!.beginTime, FLive!!.endTime)
                HqAppEventUtils.SendAppEvent("创建成功", sEventDetai, "")
                // Reports success to the caller so it can react when this activity finishes.
                setResult(RESULT_OK)

                runOnUiThread({
                    FViewPager?.currentItem = 3
                })

            } else {
                runOnUiThread({
                    Toast.makeText(this, result, Toast.LENGTH_SHORT).show()
                })
                // Cleared only here, so the user can retry after a failure.
                isSaving = false
            }
        }
    }


    override fun SetContentView() {
        setContentView(R.layout.activity_live_build)
    }

    override fun SetupActivity() {
        super.SetupActivity()

        SetupActionbar(R.id.toolbar)

        FLive = HqLive()
        // Preset capacity of 30 users.
        FLive!!.maxUsers = 30

        this.InitControls()
    }

    fun goBack(): Boolean {
        val nItem = FViewPager!!.getCurrentItem()
        // Only page 1 steps back; on page 0 or the success page this returns false, so back leaves
        // the activity.
        if (nItem > 0 && nItem < 2) {
            btnPrev?.performClick()
            return true
        }
        return false
    }

    fun hideToolBar() {
        findViewById<View>(R.id.pnl_nav).visibility = View.GONE
        findViewById<View>(R.id.pnl_toolbar).visibility = View.GONE
    }

    override fun onBackPressed() {
        if (!goBack())
            super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            // The home button finishes the activity directly instead of passing the event to the
            // superclass.
            if (!goBack())
                finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun refreshNavTitleStyle(pos: Int) {
        // Dims every label, then highlights the one at pos.
        for (f in FListTvNavs)
            f.setTextColor(ContextCompat.getColor(this, R.color.light_white))

        FListTvNavs[pos].setTextColor(ContextCompat.getColor(this, R.color.bright_white))
    }
}
