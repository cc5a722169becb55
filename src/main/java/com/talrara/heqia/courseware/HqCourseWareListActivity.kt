/*
 * Shows two course-ware lists as ViewPager pages linked to a two-item bottom tab bar, unless the
 * launch intent carries an "args" map with a non-empty "u" path; in that case it plays that course
 * ware and closes at once. SetupActivity initialises the shared HqCourseDataProvider before
 * InitControls builds the pages, so later calls can read its instance. FCurrFragment tracks the
 * visible page and is what back handling and refreshing act on. Opening an item or creating a new
 * one starts another screen for a result, and a RESULT_OK return refreshes the current page.
 */
package com.talrara.heqia.courseware

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.talrara.heqia.courseware.classes.HqCourseDataProvider
import com.talrara.heqia.courseware.classes.HqCourseWare
import com.talrara.heqia.courseware.fragments.HqMarketCourseWareListFragment
import com.talrara.heqia.courseware.fragments.HqMyCourseWareListFragment
import com.talrara.heqia.courseware.utils.HqCwActivityLauncher
import com.talrara.hqcommon.HqAppActivity
import com.talrara.hqcommon.HqBaseFragmentV4

import java.io.Serializable

import me.majiajie.pagerbottomtabstrip.PageNavigationView
import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener
import me.majiajie.pagerbottomtabstrip.NavigationController

class HqCourseWareListActivity : HqAppActivity(){
    override fun SetContentView() {
        setContentView(R.layout.activity_course_ware_list)
    }
    /**
     * Request codes that onActivityResult uses to tell which launched screen has returned.
     */
    private val CODE_CREATE_COURSE=100;
    private val CODE_SHOW_COURSE=101;

    private var FViewPager: ViewPager? = null
    /**
     * Must run after InitControls has assigned FViewPager, since the listener dereferences it; tab
     * index maps directly to page index, so item order must match the fragment list order.
     */
    fun InitTabList(){
        val FBottomTabLayout = findViewById<View>(R.id.tab) as PageNavigationView
        val RBuilder =  FBottomTabLayout.material()

        //菜单项
        RBuilder.addItem(R.mipmap.list, "我的课件")
        RBuilder.addItem(R.mipmap.square, "课件广场")
        //构造
        FBottomController = RBuilder.build();

        //设置Item监听
        FBottomController!!.addTabItemSelectedListener(object : OnTabItemSelectedListener {
            override fun onSelected(x: Int, o: Int) {
                // Changing the page also fires the pager's onPageSelected listener, which updates
                // FCurrFragment and the action bar.
                FViewPager!!.setCurrentItem(x)
            }
            override fun onRepeat(x: Int) {
            }
        })
    }

    private fun InitClassDataProvider(){
        HqCourseDataProvider.Init(FServerUrl,FApiKey)
    }

    private var FCurrFragment:HqBaseFragmentV4? = null
    private var FBottomController: NavigationController ?= null
    /**
     * Only the visible page is refreshed; the other page keeps its current data.
     */
    private fun RefreshFragment(){
        if(FCurrFragment is HqMyCourseWareListFragment){
            (FCurrFragment as HqMyCourseWareListFragment).Refresh()
        }else if (FCurrFragment is HqMarketCourseWareListFragment){
            (FCurrFragment as HqMarketCourseWareListFragment).Refresh()
        }
    }

    private fun InitControls(){
        val RIntent = intent
        // A missing extra yields null here, and the normal two-page screen is built.
        val RArgs = RIntent.getSerializableExtra("args") as HashMap<*,*>?

        if(RArgs!=null){
            val RCourseWarePath = RArgs.get("u") as String?
            if(!TextUtils.isEmpty(RCourseWarePath)){
                HqCwActivityLauncher.PlayCourseWare(this,RCourseWarePath!!,"")
                // Finishing and returning skips all pager and tab setup for this launch.
                finish()
                return
            }
        }

        FViewPager=findViewById<View>(R.id.viewpager) as ViewPager

        val RFragments = ArrayList<HqBaseFragmentV4>()

        //创建课件列表界面
        val RMyCourseWareListFragment = Fragment.instantiate(this,HqMyCourseWareListFragment::class.java.name ) as HqBaseFragmentV4
        RFragments.add(RMyCourseWareListFragment)

        //创建课件广场界面
        val RMarketCourseWareListFragment = Fragment.instantiate(this, HqMarketCourseWareListFragment::class.java.name) as HqBaseFragmentV4
        RFragments.add(RMarketCourseWareListFragment)

        (RFragments[0] as HqMyCourseWareListFragment).OnCourseItemClicked = (fun(cw:HqCourseWare){
            ShowCourseWare(cw)
        })
        (RFragments[0] as HqMyCourseWareListFragment).OnAddNewCourseBtnClick = (fun(){
            HqCwActivityLauncher.ShowNewCourseWareDialog(this,fun(aTitle:String,aGrade:String,aSubject:String){
                CreateNewCourseWare(aTitle,aGrade,aSubject)
            })
        })

        (RFragments[1] as HqMarketCourseWareListFragment).onCourseItemClicked = (fun(cw:HqCourseWare){
            ShowCourseWare(cw)
        })

        //构造适配器
        val RAdapter = HqFragmentsAdapter(supportFragmentManager,RFragments)
        // 设置适配器
        FViewPager!!.adapter=RAdapter

        // Page 0 is shown first without onPageSelected firing, so its toolbar is installed as the
        // action bar once the fragment reports it is attached.
        FCurrFragment = RFragments[0]
        (FCurrFragment as HqBaseFragmentV4).setOnFragmentAttached(fun(f:HqBaseFragmentV4){
            setSupportActionBar(f.GetActionBar())
            supportActionBar?.title = ""
        })
        FViewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Swiping to page 1, for example, makes the market fragment current, calls its
                // OnActivated, highlights tab 1 and swaps the action bar to that fragment's
                // toolbar.
                FCurrFragment = RFragments[position]
                FCurrFragment!!.OnActivated()
                FBottomController!!.setSelect(position)
                setSupportActionBar(FCurrFragment!!.GetActionBar())
                supportActionBar?.title = ""
            }
        })

        // Called last; FBottomController stays null until this runs, and onPageSelected
        // dereferences it.
        InitTabList()
    }
    private fun ShowCourseWare(aCw:HqCourseWare){
        val RIntent = Intent(this,HqCourseWareDetailsActivity::class.java)
        // A missing author is set to the provider's current user on the passed object itself;
        // instance!! throws if the provider has not been initialised.
        if(aCw.author==null){
            aCw.author = HqCourseDataProvider.instance!!.currUser
        }
        RIntent.putExtra("courseware",aCw as Serializable)
        startActivityForResult(RIntent,CODE_SHOW_COURSE)
    }

    private fun CreateNewCourseWare(aName:String,aGrade:String,aSubject:String){
        // If any field is empty, only a toast is shown and nothing is launched.
        if(TextUtils.isEmpty(aName) || TextUtils.isEmpty(aGrade) || TextUtils.isEmpty(aSubject)){
            Toast.makeText(this,R.string.input_course_info,Toast.LENGTH_SHORT).show()
        }else{
            val RNewCourseWare = HqCourseWare()
            RNewCourseWare.name = aName
            RNewCourseWare.grade = aGrade
            RNewCourseWare.subject = aSubject
            // Built from the raw inputs, e.g. save path "/data", subject "Math", grade "3", name
            // "Intro" gives "/data/Math/3/Intro.cw".
            RNewCourseWare.saveFilePath = "${HqCourseDataProvider.instance!!.courseWareSavePath}/${RNewCourseWare.subject}/${RNewCourseWare.grade}/${RNewCourseWare.name}.cw"

            val RIntent = Intent("heqia.weclass.new")
            RIntent.putExtra("filePath", RNewCourseWare.saveFilePath)
            RIntent.putExtra("title",RNewCourseWare.name)
            // Restricting the package makes only an activity inside this app handle the action.
            RIntent.`package` = packageName
            startActivityForResult(RIntent,CODE_CREATE_COURSE)
        }
    }

    /**
     * The current fragment handles back first; if it returns true the press is consumed, otherwise
     * the activity finishes.
     */
    override fun onBackPressed() {
        if(FCurrFragment!=null){
            if(FCurrFragment!!.OnBackKeyPressed()){
                return
            }else{
                finish()
            }
        }else{
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
       var RResult:Boolean = false
        // The home/up button behaves like back and always reports the item as handled.
        if (item!= null && item.itemId == android.R.id.home) {
            if(FCurrFragment!=null){
                if(FCurrFragment!!.OnBackKeyPressed()){
                }else{
                    finish()
                }
            }else{
                finish()
            }
            RResult = true
        }else{
           RResult = super.onOptionsItemSelected(item);
        }
        return RResult
    }

    /**
     * The provider must be initialised before the controls, whose callbacks read its instance.
     */
    override fun SetupActivity() {
        super.SetupActivity()
        InitClassDataProvider()
        InitControls()
    }

    override fun onActivityResult(x: Int, y: Int, d: Intent?) {
        super.onActivityResult(x, y, d)
        // For both request codes a cancelled result leaves the list unrefreshed.
        if(x == CODE_CREATE_COURSE){
            if(y== Activity.RESULT_OK){
                RefreshFragment()
            }
        }else if(x== CODE_SHOW_COURSE){
            if(y==Activity.RESULT_OK){
                RefreshFragment()
            }
        }
    }


}
