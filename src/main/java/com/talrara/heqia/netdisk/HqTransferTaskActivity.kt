/*
 * Shows upload and download transfer tasks as two swipeable tabs. SetContentView inflates the
 * layout, reads the "uid" extra, sets up the toolbar and then builds the pager and tabs. The
 * adapter creates one fragment per tab up front, in the same order as FTabTitles. When the
 * selected page changes, a listener calls OnActivated on that page's fragment. Destroying the
 * activity unregisters all task actions on the download/upload manager singleton.
 */
package com.talrara.heqia.netdisk

import android.content.Context
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager

import com.talrara.heqia.netdisk.fragments.HqDownloadTasksFragment
import com.talrara.heqia.netdisk.fragments.HqUploadTasksFragment
import com.talrara.heqia.netdisk.tasks.HqNetDiskDownloadUploadManager
import com.talrara.hqcommon.HqBackableActivity
import com.talrara.hqcommon.HqBaseFragmentV4

class HqTransferTaskActivity : HqBackableActivity() {

    private var FUId: String? = null

    private var FPageAdapter: TabPagerAdapter? = null
    private var FViewPager: ViewPager? = null
    private var FTabs: TabLayout? = null

    companion object {
        /**
         * Index 0 is the upload tab and index 1 the download tab; this order must match the order
         * of fragments in TabPagerAdapter, whose getCount is this array's size.
         */
        var FTabTitles = intArrayOf(R.string.uploadtask, R.string.downloadtask)
    }

    private fun InitTabsAndPages() {
        FPageAdapter = TabPagerAdapter(supportFragmentManager, this)
        FViewPager = findViewById(R.id.container) as ViewPager
        FViewPager!!.setAdapter(FPageAdapter)
        // A limit equal to the tab count (2) keeps both fragment pages alive instead of destroying
        // the one that is off screen.
        FViewPager!!.setOffscreenPageLimit(FTabTitles.count())

        FTabs = findViewById(R.id.tabs) as TabLayout
        FTabs!!.setupWithViewPager(FViewPager)

        var tabs = FTabs!!

        // setupWithViewPager has already created one tab per adapter page, so the tab count equals
        // FTabTitles' size and each index is valid.
        for (i in 0..(tabs.getTabCount() - 1)) {
            val tab = tabs.getTabAt(i)
            tab!!.setText(FTabTitles[i])
        }

        // This must run after FPageAdapter is assigned, because the listener reads it with !! on
        // every page change.
        FViewPager!!.addOnPageChangeListener(QhOnPageChangeListener(tabs))
    }

    override fun SetContentView() {

        setContentView(R.layout.activity_transfertask)

        FUId = intent.getStringExtra("uid")

        SetupActionbar(R.id.toolbar)
        // This runs after setContentView, because findViewById in InitTabsAndPages needs the
        // inflated layout.
        InitTabsAndPages()
    }

    inner class QhOnPageChangeListener(tabLayout: TabLayout) : TabLayout.TabLayoutOnPageChangeListener(tabLayout) {

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // getItem returns the fragment instance built in the adapter's constructor; it does
            // not create a new one.
            val fragment = FPageAdapter!!.getItem(position)
            (fragment as HqBaseFragmentV4).OnActivated()
        }
    }

    inner class TabPagerAdapter : FragmentPagerAdapter
    {
        private val FContext: Context
        private val FFragments: ArrayList<HqBaseFragmentV4> = ArrayList()

        // Both fragments are built once per adapter, upload first, so a position indexes
        // FFragments and FTabTitles alike.
        constructor(fm: FragmentManager, context: Context) : super(fm){
            FContext = context

            FFragments.clear()
            FFragments.add(HqUploadTasksFragment())
            FFragments.add(HqDownloadTasksFragment())
        }

        override fun getCount(): Int {
            return FTabTitles.count()
        }

        override fun getItem(position: Int): Fragment {
            val fragment = FFragments[position]
            return  fragment
        }

        override fun getPageTitle(position: Int): CharSequence {
            val strId = FTabTitles[position]
            return getString(strId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The safe call skips unregistering when getInstance returns null.
        HqNetDiskDownloadUploadManager.getInstance()?.UnRegisterAllTaskActions()
    }
}
