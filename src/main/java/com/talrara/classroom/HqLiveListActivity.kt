/*
 * Shows one live-class list fragment inside a non-scrolling view pager, with the list kind read
 * from the "t" string extra. Tapping an item opens the details screen for a result, and an OK
 * result with the matching request code makes the fragment reload its lives. SetupActivity sets
 * FType before InitControls, because the fragment receives the type when it is built.
 */
package com.talrara.classroom

import android.app.Activity
import android.content.Intent
import com.talrara.classroom.classes.HqLive
import com.talrara.classroom.classes.HqLiveDataProvider
import com.talrara.classroom.fragments.HqLiveListFragment
import com.talrara.classroom.utils.HqAppEventUtils
import com.talrara.hqcommon.HqAppActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqViewPagerAdapter
import com.talrara.hqcommon.controls.NoScrollViewPager
import java.io.Serializable

class HqLiveListActivity : HqAppActivity() {
    /**
     * Must equal the request code checked in onActivityResult, or returning results are ignored.
     */
    private val REQUEST_CODE_MODIFY = 13001

    private var FType = 0
    /**
     * Assigned only in InitControls, and onActivityResult dereferences it with !!.
     */
    private var FCurrFragment: HqLiveListFragment? = null

    private fun InitClassDataProvider() {
        HqLiveDataProvider.Init(FServerUrl, FApiKey)
    }

    private fun InitControls() {
        FCurrFragment = HqLiveListFragment(FType, false)
        FCurrFragment!!.onClassItemClicked = { ShowLiveDetailInfo(it) }

        // 列表内容显示
        val viewPager = findViewById(R.id.viewPager) as NoScrollViewPager
        viewPager.setAdapter(HqViewPagerAdapter(supportFragmentManager, arrayOf<HqBaseFragmentV4>(FCurrFragment!!)))
    }

    private fun ShowLiveDetailInfo(live: HqLive) {
        val intent = Intent(this, HqLiveDetailsActivity::class.java)
        intent.putExtra("live", live as Serializable)
        intent.putExtra("type", FType)
        startActivityForResult(intent, REQUEST_CODE_MODIFY)
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_live_list)
    }

    override fun SetupActivity() {
        super.SetupActivity()

        SetupActionbar(R.id.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val type = intent.getStringExtra("t")
        // A missing "t" extra throws NullPointerException, and a non-numeric one throws
        // NumberFormatException.
        FType = type!!.toInt()

        HqAppEventUtils.init(FAppIdentify)
        // The data provider is initialised before InitControls creates the list fragment.
        InitClassDataProvider()
        InitControls()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_MODIFY) {
            FCurrFragment!!.ReloadMyLives()
        }
    }
}
