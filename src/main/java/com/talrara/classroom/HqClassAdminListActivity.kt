/*
 * Shows two tabs of class lists, both of type 2: the current list on page 0 and the history list
 * on page 1, in a ViewPager linked to a tab strip. Setup first initialises event reporting and the
 * class data provider with the server URL and API key, then builds the pages. Page callbacks open
 * either the class-build screen or the class-details screen for a result. Every result is
 * forwarded to the selected page. A RESULT_OK from either of those screens makes both pages reload
 * their classes.
 */
package com.talrara.classroom

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import com.talrara.classroom.admin.HqClassBuildActivity
import com.talrara.classroom.classes.HqClass
import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.classroom.fragments.HqClassListFragment
import com.talrara.classroom.utils.HqAppEventUtils
import com.talrara.hqcommon.HqAppActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqViewPagerAdapter
import com.astuetz.PagerSlidingTabStrip
import java.io.Serializable

class HqClassAdminListActivity : HqAppActivity() {
    override fun SetContentView() {
        setContentView(R.layout.activity_class_admin_list)
    }

    private var FTabLayout: PagerSlidingTabStrip? = null
    private var FViewPager: ViewPager? = null

    /**
     * The two request codes identify results from the details screen and from the build screen.
     * Both count as changes that trigger a reload.
     */
    private val REQUEST_CODE_MODIFY = 13001
    private val REQUEST_CODE_CREATE_TUTOR = 9810

    /**
     * Fixed at 2 and passed unchanged to both pages and to the details screen.
     */
    private var FType: Int = 2
    private var FCurrFragment: HqBaseFragmentV4? = null

    private fun InitClassDataProvider() {
        HqClassDataProvider.Init(getFServerUrl(), getFApiKey())
    }

    override fun SetupActivity() {
        super.SetupActivity()

        SetupActionbar(R.id.toolbar)

        HqAppEventUtils.init(getFAppIdentify())

        InitClassDataProvider()

        InitControls()
    }

    private var FFragments: ArrayList<HqClassListFragment> = ArrayList<HqClassListFragment>()

    private fun InitControls() {
        FViewPager = findViewById(R.id.viewpager) as ViewPager
        FTabLayout = findViewById(R.id.tablayout) as PagerSlidingTabStrip

        val f0 = HqClassListFragment()
        val args0 = Bundle()
        args0.putInt("type", FType)
        args0.putBoolean("ishistory", false)
        f0.arguments = args0
        FFragments.add(f0)

        val f1 = HqClassListFragment()
        val args1 = Bundle()
        args1.putInt("type", FType)
        args1.putBoolean("ishistory", true)
        f1.arguments = args1
        FFragments.add(f1)

        // The adapter receives the list as an array in the same order. Page positions therefore
        // match FFragments indices: 0 is current and 1 is history.
        FViewPager!!.adapter = HqViewPagerAdapter(
                supportFragmentManager,
                FFragments.toTypedArray<HqBaseFragmentV4>()
        )

        FTabLayout!!.setViewPager(FViewPager)

        FViewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Records the visible page so onActivityResult can forward results to it, then
                // tells that page it was activated.
                FCurrFragment = FFragments[position]
                FCurrFragment!!.OnActivated()

                super.onPageSelected(position)
            }
        })

        // ViewPager does not call onPageSelected for the initial page, so page 0 must be set as
        // current by hand.
        FCurrFragment = FFragments[0]
        for (f: HqClassListFragment in FFragments) {
            f.OnCreateNewTutor = {
                ShowClassBuildActivity()
            }
            f.OnClassItemClicked = {
                ShowClassDetailInfo(it)
            }
        }
    }

    private fun ShowClassBuildActivity() {
        val intent = Intent(this, HqClassBuildActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_CREATE_TUTOR)
    }

    private fun ShowClassDetailInfo(hc: HqClass) {
        val intent = Intent(this, HqClassDetailsActivity::class.java)
        intent.putExtra("clazz", hc as Serializable)
        intent.putExtra("type", FType)
        startActivityForResult(intent, REQUEST_CODE_MODIFY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarded to the selected page alone, whatever the request code or result code.
        FCurrFragment!!.onActivityResult(requestCode, resultCode, data)

        // For example, details returning RESULT_OK with 13001 reloads both pages, while a
        // cancelled result reloads neither.
        if (resultCode == Activity.RESULT_OK
                && (requestCode == REQUEST_CODE_MODIFY
                || requestCode == REQUEST_CODE_CREATE_TUTOR)) {
            for (f: HqClassListFragment in FFragments) {
                f.ReloadMyClass()
            }
        }
    }
}
