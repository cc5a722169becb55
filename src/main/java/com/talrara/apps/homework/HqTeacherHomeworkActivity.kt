/*
 * Hosts a teacher's homework screen: a tab strip over a ViewPager with three list fragments, in
 * the order arrange, check and question-answer. Setup waits for the first onResume, where the data
 * provider is initialised with the server URL and API key and, once it reports ready, InitFragment
 * builds the pager adapter. InitControls, called right after that initialisation starts, looks up
 * the views and creates the fragment array that InitFragment dereferences.
 */
package com.talrara.apps.homework

import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem

import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.fragments.HqHomeworkArrangeListFragment
import com.talrara.apps.homework.fragments.HqHomeworkCheckListFragment
import com.talrara.apps.homework.fragments.HqQuestionAnswerListFragment
import com.talrara.hqcommon.HqAppActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqViewPagerAdapter
import com.astuetz.PagerSlidingTabStrip

class HqTeacherHomeworkActivity : HqAppActivity() {
    private var FTabLayout: PagerSlidingTabStrip? = null
    private var FViewPager: ViewPager? = null
    private var FFragments: Array<HqBaseFragmentV4>? = null
    private var FAdapter: HqViewPagerAdapter? = null

    
    /**
     * Set on the first onResume so provider initialisation and view setup happen once per activity
     * instance, not on every return to the foreground.
     */
    var isInited = false

    fun InitControls() {
        FTabLayout = findViewById(R.id.tablayout) as PagerSlidingTabStrip
        FViewPager = findViewById(R.id.viewpager) as ViewPager
        FFragments = arrayOf(HqHomeworkArrangeListFragment(), HqHomeworkCheckListFragment(), HqQuestionAnswerListFragment())
    }
    
    fun InitDataProvider(initOk: () -> Unit) {
        HqHomeworkDataProvider.Init(FServerUrl, FApiKey, initOk)
    }

    /**
     * Dereferences FFragments, FViewPager and FTabLayout with !!, so InitControls must have run
     * before it.
     */
    fun InitFragment() {
        FAdapter = HqViewPagerAdapter(supportFragmentManager, FFragments!!)
        FViewPager!!.adapter = FAdapter
        FViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // The position indexes FFragments in the order InitControls created them; for example,
            // 1 activates the check-list fragment.
            override fun onPageSelected(position: Int) {
                getFFragments()!![position].OnActivated()
            }
        })
        FTabLayout!!.setViewPager(FViewPager)
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_homework_teacher)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimaryRed))
        SetupActionbar(R.id.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun getFFragments(): Array<HqBaseFragmentV4>? {
        return FFragments
    }

    fun setFFragments(mFragments: Array<HqBaseFragmentV4>?) {
        this.FFragments = mFragments
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Returning true keeps the options menu shown.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        if (item != null && item.itemId == 1) {
        }
        return true
    }

    override fun onResume() {
        super.onResume()

        if (!isInited) {
            InitDataProvider {
                InitFragment()
            }
            InitControls()
            
            isInited = true
        }
    }
}
