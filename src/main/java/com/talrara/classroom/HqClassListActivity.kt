/*
 * Shows a list of classes as the one page of a ViewPager, set up by a type that the launching
 * intent supplies as the string extra "t". The type goes into the list fragment's arguments and is
 * passed on to the details, schedule and history screens. Tapping a class opens its details for a
 * result, and an OK result reloads the fragment's list. The server URL, API key, app identify and
 * type are saved to and restored from the instance state.
 */
package com.talrara.classroom

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem

import com.talrara.classroom.classes.HqClass
import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.classroom.fragments.HqClassListFragment
import com.talrara.classroom.utils.HqAppEventUtils
import com.talrara.hqcommon.HqAppActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqViewPagerAdapter

import java.io.Serializable

class HqClassListActivity : HqAppActivity()
{
    /**
     * Set only in InitControls, to the single list page; both the page listener and the result
     * handler dereference it.
     */
    private var FCurrFragment : HqBaseFragmentV4? = null
    private var FViewPager: ViewPager? = null

    /**
     * Request code that ties a details screen's result back to onActivityResult.
     */
    private val REQUEST_CODE_MODIFY = 13001

    /**
     * Parsed from the intent; a value of 0 hides the schedule menu item, and every other screen
     * opened from here receives it.
     */
    private var FType = 0

    override fun SetContentView() {
        setContentView(R.layout.activity_class_list)
    }

    override fun SetupActivity()
    {
        super.SetupActivity()

        SetupActionbar(R.id.toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The extra must hold a numeric string, since Integer.parseInt throws on anything else.
        var t: String = intent.getStringExtra("t")
        FType = Integer.parseInt(t)

        HqAppEventUtils.init(FAppIdentify)

        // The data provider is set up from the base activity's server URL and API key before the
        // list fragment is built.
        InitClassDataProvider()
        InitControls()
    }

    private fun InitClassDataProvider()
    {
        HqClassDataProvider.Init(FServerUrl, FApiKey)
    }

    private fun InitControls()
    {
        FViewPager = findViewById(R.id.viewpager) as ViewPager

        // Only one page is built, with ishistory set to false, so the pager shows just the current
        // list.
        var frags : ArrayList<HqBaseFragmentV4> = ArrayList()
        var f = HqClassListFragment()
        var args = Bundle()
        args.putInt("type", FType)
        args.putBoolean("ishistory", false)
        f.arguments = args
        frags.add(f)

        FViewPager!!.adapter = HqViewPagerAdapter(supportFragmentManager, frags.toTypedArray())

        FViewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener()
        {
            override fun onPageSelected(position: Int)
            {
                FCurrFragment!!.OnActivated()
                super.onPageSelected(position)
            }
        })

        // This must be assigned before any page change reaches the listener above, which
        // dereferences it with !!.
        FCurrFragment = frags[0]
        // Each class tapped in the list opens its details.
        f.OnClassItemClicked = {
           clazz->
            ShowClassDetailInfo(clazz)
        }
    }

    private fun ShowClassDetailInfo(hc: HqClass) {
        var i = Intent(this, HqClassDetailsActivity::class.java)
        i.putExtra("clazz", hc as Serializable)
        i.putExtra("type", FType)
        // Started for a result so that a change made on the details screen can reload this list.
        startActivityForResult(i, REQUEST_CODE_MODIFY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result reloads; a cancelled return leaves the list as it is.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_CODE_MODIFY)
            {
                (FCurrFragment!! as HqClassListFragment).ReloadMyClass()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_class, menu!!)
        if(FType==0){
            val item = menu.findItem(R.id.menu_schedule)
            item?.setVisible(false)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        val id = item!!.itemId
        if (id == R.id.menu_schedule) {
            val intent = Intent(this, HqClassScheduleActivity::class.java)
            intent.putExtra("type", FType)
            startActivity(intent)
        }else if (id == R.id.menu_history){
            var i = Intent(this, HqClassHistoryListActivity::class.java)
            i.putExtra("url", FServerUrl)
            i.putExtra("apikey", FApiKey)
            i.putExtra("type", FType)
            startActivity(i)
        }
        // Every item is reported as handled, including items that match neither branch.
        return true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState != null) {
            FServerUrl = savedInstanceState.getString("url")
            FApiKey = savedInstanceState.getString("apikey")
            FAppIdentify = savedInstanceState.getString("appidentify")
            // Reads back the values saved below under the same keys, with the type stored under
            // "t" as an int.
            FType = savedInstanceState.getInt("t")

        }
    }

    override fun onSaveInstanceState(outState: Bundle?)
    {
        super.onSaveInstanceState(outState)
        if (outState != null) {
            outState.putString("url", FServerUrl)
            outState.putString("apikey", FApiKey)
            outState.putString("appidentify", FAppIdentify)
            outState.putInt("t", FType)
        }
    }
}
