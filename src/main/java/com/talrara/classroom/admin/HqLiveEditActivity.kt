/*
 * Edits an existing live passed in the "live" extra and saves it through HqLiveDataProvider.
 * SetupActivity reads the extra and only then builds the pager, so FLive is set before any page
 * calls CallFromFragment; a missing extra ends the activity with a toast. The pager holds one
 * page. The Next button asks that page to validate with setClass, and SaveClass then sends FLive's
 * fields to UpdateLive.
 */
package com.talrara.classroom.admin

import android.app.Activity
import android.widget.Button
import android.widget.Toast

import com.talrara.classroom.R
import com.talrara.classroom.classes.HqLive
import com.talrara.classroom.classes.HqLiveDataProvider
import com.talrara.hqcommon.HqBackableActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqViewPagerAdapter
import com.talrara.hqcommon.controls.NoScrollViewPager

class HqLiveEditActivity : HqBackableActivity() {

    private lateinit var FViewPager: NoScrollViewPager
    private lateinit var FFragmentAdapter: HqViewPagerAdapter
    private lateinit var FFragmentArray: Array<HqBaseFragmentV4>

    private lateinit var btnNext: Button

    private lateinit var FLive: HqLive

    /**
     * Stops repeated taps from starting a second UpdateLive before the callback answers; it is
     * cleared after both success and failure.
     */
    private var isSaving = false

    /**
     * Handed to the page so it reads and writes this same FLive; because FLive is lateinit,
     * calling this before SetupActivity assigns it would throw.
     */
    val CallFromFragment = { FLive }

    private fun InitControls(){
        FViewPager = findViewById(R.id.viewPager)
        FFragmentArray = arrayOf(
                HqLiveBuildInfoFragment(CallFromFragment))
        FFragmentAdapter = HqViewPagerAdapter(supportFragmentManager, FFragmentArray)
        FViewPager.adapter = FFragmentAdapter

        btnNext = findViewById(R.id.btnNext)
        btnNext.setOnClickListener {
            if ((FFragmentArray[0] as HqLiveBuildInfoFragment).setClass()) {
                SaveClass()
            }
        }
    }

    private fun SaveClass() {
        if (!isSaving) {
            isSaving = true
            HqLiveDataProvider.Instance!!.UpdateLive(FLive.guid,FLive.beginTime,FLive.endTime,
                    FLive.name,
                    FLive.desc,
                    FLive.teacherName, FLive.maxUsers) { success, msg ->
                if (success == true) {
                    // Toasts, setResult and finish are posted with runOnUiThread instead of being
                    // run directly in the callback.
                    runOnUiThread {
                        Toast.makeText(this,R.string.save_ok, Toast.LENGTH_SHORT).show()
                        // RESULT_OK tells the launching screen that the live was saved.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                } else {
                    runOnUiThread { Toast.makeText(this,msg, Toast.LENGTH_SHORT).show() }
                }
                isSaving = false
            }
        }
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_live_edit)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        SetupActionbar(R.id.toolbar)
        val intentResult = intent.getSerializableExtra("live")
        if (intentResult != null){
            FLive = intentResult as HqLive
            InitControls()
        }else{
            Toast.makeText(this,"获取直播信息失败",Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Closes without saving and without setting a result, so the caller receives the default
     * cancelled result.
     */
    override fun onBackPressed() {
        finish()
    }
}
