/*
 * Edits one class record received in the intent extra "class". The record sits in FClass, and the
 * single build-info fragment reads that same object through CallFromFragment. On Next, the
 * fragment writes its inputs into the record via setClass; if that returns true, the fields go to
 * EditCoach, and success returns RESULT_OK and closes the screen.
 */
package com.talrara.classroom.admin

import android.app.Activity
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import com.talrara.classroom.R
import com.talrara.classroom.classes.HqClass
import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.hqcommon.HqBackableActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqViewPagerAdapter
import com.talrara.hqcommon.controls.NoScrollViewPager

class HqClassEditActivity : HqBackableActivity() {
    private var FFragmentAdapter: HqViewPagerAdapter? = null
    private var FFragmentArray: Array<HqBaseFragmentV4>? = null
    private var FViewPager: NoScrollViewPager? = null
    private var FClass: HqClass? = null
    private var isSaving = false
    private var btnNext: Button? = null

    /**
     * The fragment gets this lambda, not the object; calling it before SetupActivity assigns
     * FClass throws.
     */
    val CallFromFragment: ()->HqClass = {
        FClass!!
    }

    private fun InitControls() {
        FViewPager = findViewById<NoScrollViewPager>(R.id.viewPager)
        FFragmentArray = arrayOf(HqClassBuildInfoFragment(CallFromFragment))
        FFragmentAdapter = HqViewPagerAdapter(supportFragmentManager, FFragmentArray!!)
        FViewPager!!.adapter = FFragmentAdapter
        btnNext = findViewById<Button>(R.id.btnNext)
        btnNext!!.setOnClickListener {
            val btnNextFrg = FFragmentArray!![0] as HqClassBuildInfoFragment
            // A false result stops here, so nothing is sent until the fragment accepts its inputs.
            val canGo = btnNextFrg.setClass()
            if (canGo)
                SaveClass()
        }
    }

    private fun SaveClass() {
        // Further Next taps are ignored while a request is pending; the callback clears the flag
        // after success or failure.
        if (!isSaving) {
            isSaving = true
            HqClassDataProvider.getInstance()!!.EditCoach(FClass!!.id, FClass!!.beginTime, FClass!!.endTime, FClass!!.name, FClass!!.desc, FClass!!.teacherName, FClass!!.studentName) { b, s ->
                if (b == true) {
                    runOnUiThread {
                        Toast.makeText(this, R.string.save_ok, Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                }
                else {
                    runOnUiThread {
                        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
                    }
                }
                isSaving = false
            }
        }
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_class_edit)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        SetupActionbar(R.id.toolbar)
        // Must run before InitControls so the fragment finds a record.
        FClass = intent.getSerializableExtra("class") as HqClass
        InitControls()
    }

    /**
     * Leaves without setResult, so the caller sees the default cancelled result, as with the home
     * button.
     */
    override fun onBackPressed() {
        finish()
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            finish()
            return true
        }
        else
            return super.onOptionsItemSelected(item)
    }
}
