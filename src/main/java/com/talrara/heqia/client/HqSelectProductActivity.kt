/*
 * Guides the user to choose an enterprise across three pager pages (a list, a code entry page and
 * an apply page), and finishes with RESULT_OK once the chosen enterprise is stored. Each fragment
 * reports back through a callback set in SetupActivity, and the activity then moves the pager. A
 * pick from the list goes straight to the apply page, while a typed, scanned or
 * registration-returned code first goes through TryToLoadEnterpriseInfo. Scanning asks for the
 * camera permission before opening the scanner, and the scanned text comes back in
 * onActivityResult.
 */
package com.talrara.heqia.client

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.talrara.heqia.client.fragments.HqApplyEnterpriseFragment
import com.talrara.heqia.client.fragments.HqFragmentsAdapter
import com.talrara.heqia.client.fragments.HqInputEnterpriseCodeFragment
import com.talrara.heqia.client.fragments.HqSelectEnterpriseFragment
import com.talrara.heqia.core.enterprises.HqEnterpriseMgr
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.hqcommon.HqBaseActivity
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.heqia.client.utils.HqEEOptions
import com.d.a.PermissionManager
import com.d.a.c.PermissionListener
import com.xys.libzxing.zxing.activity.CaptureActivity

class HqSelectProductActivity : HqBaseActivity() {
    /**
     * Id of the scan menu item, matched in onOptionsItemSelected to start the permission-then-scan
     * flow.
     */
    private val MENUITEM_SCANCODE = 6199

    private val CONST_CODE_LENGTH = 16
    internal var FProgressBar: View? = null
    internal var FViewPager: ViewPager? = null
    private var FInputFragment: HqInputEnterpriseCodeFragment? = null
    private var FTitle: TextView? = null
    internal var FApplyFragment: HqApplyEnterpriseFragment? = null
    /**
     * True when the apply page was reached from the code page (index 1), false when it was reached
     * from the list (index 0); the Home button uses it to step back to the right page.
     */
    private var FIsInputCode: Boolean = false
    /**
     * Assigned only in onCreateOptionsMenu and null before that, which the safe call in the page
     * listener tolerates.
     */
    internal var FScanCode: MenuItem? = null


    override fun SetContentView() {
        setContentView(R.layout.activity_select_product)
        SetupActionbar(R.id.toolbar)
    }

    private val REQUEST_PERMISSON = 1001
    private val REQUEST_CODE_SCAN = 1002

    /**
     * Receives the outcome of the camera request made in ScanCodeToGetEnterpriseInfo: a grant
     * opens the scanner and a denial shows a short toast.
     */
    val FPermissionRequestListener = object : PermissionListener {
        override fun permissionGranted(requestCode: Int) {
            ScanCode()
        }

        override fun permissionDenied(requestCode: Int) {
            Toast.makeText(this@HqSelectProductActivity, "\u6ca1\u6709\u83b7\u53d6\u5230\u62cd\u7167\u6743\u9650", Toast.LENGTH_SHORT).show()
        }

        override fun permissionRationale(requestCode: Int) {
            Log.e("exception", "aaa" + requestCode)
        }

    }

    /**
     * Requests the camera permission under REQUEST_PERMISSON; the outcome reaches
     * FPermissionRequestListener through the forwarding in onRequestPermissionsResult.
     */
    private fun ScanCodeToGetEnterpriseInfo() {
        val requestmgr = PermissionManager.with(this)
        requestmgr.permissions(*arrayOf(android.Manifest.permission.CAMERA))
        requestmgr.requestCodes(*intArrayOf(REQUEST_PERMISSON))
        requestmgr.listener(FPermissionRequestListener)
        requestmgr.request()
    }

    /**
     * Launches the scanner under REQUEST_CODE_SCAN so that onActivityResult can pick up the
     * scanned text.
     */
    fun ScanCode() {
        val intent = Intent(this, CaptureActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_SCAN)
    }

    private val REQUEST_REGSCHOOL = 1003
    /**
     * Opens the registration page for a result; when it closes with RESULT_OK, onActivityResult
     * loads the code it returns.
     */
    private fun ShowRegSchoolPage() {
        val title = getString(R.string.regschool)
        HqAppLauncher.RunUrlForResult(this, title, "https://school.vendor.example/setup.html?app", REQUEST_REGSCHOOL)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        FTitle = findViewById(R.id.toolbartitle) as TextView
        FViewPager = findViewById(R.id.viewpager) as ViewPager

        // The order of the fragments in frags fixes the page indices used throughout: 0 is the
        // list, 1 is code entry and 2 is apply.
        val FProductFragment = Fragment.instantiate(this, HqSelectEnterpriseFragment::class.java.name) as HqSelectEnterpriseFragment
        FInputFragment = Fragment.instantiate(this, HqInputEnterpriseCodeFragment::class.java.name) as HqInputEnterpriseCodeFragment
        FApplyFragment = Fragment.instantiate(this, HqApplyEnterpriseFragment::class.java.name) as HqApplyEnterpriseFragment

        FProgressBar = findViewById(R.id.progressBar)
        FProgressBar!!.visibility = View.GONE
        val frags = arrayListOf<HqBaseFragmentV4>(FProductFragment, FInputFragment!!, FApplyFragment!!)
        FViewPager!!.adapter = HqFragmentsAdapter(supportFragmentManager, frags)
        FViewPager!!.setEnabled(false)
        val termCode = this.intent.getStringExtra("code")
        // A null pick from the list means the user wants to type a code, so the pager moves to the
        // code page instead of the apply page.
        FProductFragment.OnEnterpriseClicked = {
            entCode ->
            FIsInputCode = false
            if (entCode != null) {
                FApplyFragment!!.Enterprise = entCode
                FViewPager!!.setCurrentItem(frags.indexOf(FApplyFragment!!), true)
            } else {
                FViewPager!!.setCurrentItem(frags.indexOf(FInputFragment!!),true)
            }
        }
        FProductFragment.OnShowRegisteEnterprise = {
            ShowRegSchoolPage()
        }
        FInputFragment!!.OnLoadEnterpriseInfo = { code ->
            FIsInputCode = true
            TryToLoadEnterpriseInfo(code)
        }
        // Stores the enterprise as the current one, sets the new-platform flag and adds it to the
        // manager, then finishes with RESULT_OK after 2000 ms while the progress bar is shown.
        FApplyFragment!!.OnApplyEnterprise = {
            ent ->
            runOnUiThread {
                FProgressBar!!.setVisibility(View.VISIBLE)
            }
            HqEEOptions.Instance!!.CurrentEnterpriseCode = ent.Code
            HqEEOptions.Instance!!.IsNewPlatform = true
            HqEnterpriseMgr.getInstance()!!.AddEnterprise(ent)

            FHandler.postDelayed({
                setResult(Activity.RESULT_OK)
                this@HqSelectProductActivity.finish()
            },  2000)
        }
        FViewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The scan action is shown only while the code page, index 1, is selected.
                FScanCode?.isVisible = position == 1
                FTitle?.setText(frags[position].getTitle())
                super.onPageSelected(position)
            }
        })

        if (termCode.isNullOrEmpty() == false) {
            if (termCode!!.startsWith("heqia://")) {
                FInputFragment?.Code = termCode!!.replace("heqia://", "")
                FViewPager!!.setCurrentItem(frags.indexOf(FInputFragment!!),true)
            }
        }
    }

    /**
     * Shows progress and disables scanning while the manager looks the code up. On success it
     * fills the apply page and moves to index 2; otherwise it toasts the manager's message, or a
     * not-found text naming the code when that message is empty. In either case, progress and the
     * scan item are restored on the UI thread.
     */
    private fun TryToLoadEnterpriseInfo(code: String) {
        FProgressBar!!.setVisibility(View.VISIBLE)
        FScanCode!!.setEnabled(false)
        HqEnterpriseMgr.getInstance()!!.LoadEnterprise(code, {
            ent, msg ->
            if (ent != null) {
                FApplyFragment!!.Enterprise = ent
                FViewPager!!.setCurrentItem(2, true)
            } else {
                var errmsg = msg
                if (TextUtils.isEmpty(errmsg))
                    errmsg = getString(R.string.enterprise_not_found, code)
                Toast.makeText(this@HqSelectProductActivity, errmsg, Toast.LENGTH_LONG).show()
            }
            runOnUiThread {
                FProgressBar!!.setVisibility(View.GONE)
                FScanCode!!.setEnabled(true)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                val s = data!!.getStringExtra("result")
                if (s.startsWith("heqia://")) {
                    FInputFragment!!.Code = s!!.replace("heqia://", "")
                } else {
                    Toast.makeText(this@HqSelectProductActivity, R.string.error_enterprise_code, Toast.LENGTH_SHORT).show()
                }
            }
        } else if (requestCode == REQUEST_REGSCHOOL) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The registration page returns its code under closeresult, and that code is
                // loaded directly.
                val code = data.getStringExtra("closeresult")
                TryToLoadEnterpriseInfo(code)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Created hidden; onPageSelected makes it visible when the code page is selected.
        FScanCode = menu!!.add(0, MENUITEM_SCANCODE, 0, R.string.scan_toget)
        FScanCode!!.setVisible(false)
        FScanCode!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var result = true
        val id = item!!.itemId

        // Home steps back through the pages; from the apply page it returns to where the enterprise was chosen
        if (id == android.R.id.home) {
            // From the apply page, Home returns to index 1 or 0 depending on FIsInputCode, so
            // after a list pick it goes back to 0 and skips the code page.
            if (FViewPager!!.getCurrentItem() == 2) {
                FViewPager!!.setCurrentItem(if (FIsInputCode) 1 else 0)
            } else if (FViewPager!!.getCurrentItem() > 0) {
                FViewPager!!.setCurrentItem(FViewPager!!.getCurrentItem() - 1, true)
            } else {
                // Home on the first page closes the activity as cancelled.
                setResult(Activity.RESULT_CANCELED)
                this.finish()
            }
        } else {
            if (id == MENUITEM_SCANCODE) {
                ScanCodeToGetEnterpriseInfo()
            }
            // Selecting scan still falls through to the base handler, and its return value is what
            // gets returned.
            result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Forwarding the result here is what lets PermissionManager dispatch it to
        // FPermissionRequestListener.
        PermissionManager.onRequestPermissionsResult(this,requestCode,grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
