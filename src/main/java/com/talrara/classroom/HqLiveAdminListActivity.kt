/*
 * Shows the live list in a one-page, non-swiping pager and opens the build or details screen from
 * it. SetupActivity initializes event tracking and the data providers before it builds the list
 * fragment. The fragment's callbacks open HqLiveBuildActivity for a new entry or
 * HqLiveDetailsActivity for a clicked one. Their results return through onActivityResult, which
 * first forwards each result to the fragment and then reloads the list after a successful create
 * or modify.
 */
package com.talrara.classroom

import android.app.Activity
import android.content.Intent
import com.talrara.classroom.admin.HqLiveBuildActivity
import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.classroom.classes.HqLive
import com.talrara.classroom.classes.HqLiveDataProvider
import com.talrara.classroom.fragments.HqLiveListFragment
import com.talrara.classroom.utils.HqAppEventUtils
import com.talrara.hqcommon.HqAppActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqViewPagerAdapter
import com.talrara.hqcommon.controls.NoScrollViewPager

import java.io.Serializable

/**
 * 直播管理界面
 */
class HqLiveAdminListActivity : HqAppActivity() {

    /**
     * The only page; it is created in SetupActivity, and onActivityResult dereferences it.
     */
    private var FCurrFragment: HqLiveListFragment? = null
    private val REQUEST_CODE_MODIFY = 13001
    private val REQUEST_CODE_CREATE_TUTOR = 9810// 创建课程
    /**
     * Passed both to the fragment and to the details screen as "type", so both use the same list
     * type.
     */
    private var FType = 2//列表类型

    /**
     * 初始化课程数据提供者
     */
    private fun InitClassDataProvider() {
        // Runs before InitControls in SetupActivity, so both providers are initialized before the
        // fragment exists.
        HqLiveDataProvider.Init(FServerUrl, FApiKey)
        // The details screen names the students of its traces through HqClassDataProvider.
        HqClassDataProvider.Init(FServerUrl, FApiKey)
    }

    /**
     * 初始化布局视图
     */
    private fun InitControls() {
        //直播列表
        FCurrFragment = HqLiveListFragment(FType, false)
        FCurrFragment!!.onCreateNewTutor = {
            ShowLiveBuildActivity()
        }
        FCurrFragment!!.onClassItemClicked = { live ->
            ShowLiveDetailInfo(live)
        }
        val viewpager = findViewById<NoScrollViewPager>(R.id.viewPager)
        // The adapter holds this single fragment, cast to HqBaseFragmentV4.
        viewpager.adapter = HqViewPagerAdapter(supportFragmentManager, FCurrFragment as HqBaseFragmentV4)
    }

    /**
     * 显示直播信息编辑界面
     */
    private fun ShowLiveBuildActivity() {
        startActivityForResult(Intent(this, HqLiveBuildActivity::class.java), REQUEST_CODE_CREATE_TUTOR)
    }

    /**
     * 显示直播详细信息界面
     */
    private fun ShowLiveDetailInfo(live : HqLive) {
        val intent = Intent(this, HqLiveDetailsActivity::class.java)
        // The live is passed as Serializable together with FType, and REQUEST_CODE_MODIFY marks
        // the result.
        intent.putExtra("live", live as Serializable)
        intent.putExtra("type", FType)
        startActivityForResult(intent, REQUEST_CODE_MODIFY)
    }

    /**
     * 设置视图资源，类似window.setContentView
     */
    override fun SetContentView() {
        this.setContentView(R.layout.activity_live_list)
    }

    /**
     * 这里放置各种初始化动作
     */
    override fun SetupActivity() {
        super.SetupActivity()
        this.SetupActionbar(R.id.toolbar)

        HqAppEventUtils.init(FAppIdentify)

        InitClassDataProvider()

        InitControls()
    }

    /**
     * 重写Activity的结果回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result is forwarded to the fragment, including results with unrelated request
        // codes.
        FCurrFragment!!.onActivityResult(requestCode, resultCode, data)

        // The list reloads only on RESULT_OK from the modify or create screen; a cancelled screen
        // leaves the list as it is.
        if (resultCode == Activity.RESULT_OK &&
                (requestCode == REQUEST_CODE_MODIFY ||
                        requestCode == REQUEST_CODE_CREATE_TUTOR)) {
            FCurrFragment!!.ReloadMyLives()
        }
    }
}
