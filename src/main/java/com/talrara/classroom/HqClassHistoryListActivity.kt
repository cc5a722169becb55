/*
 * Shows a single history list of classes. Its type comes from the launching intent and defaults to
 * 0 when absent. The list fragment is placed in the fragment container through a transaction.
 * Tapping a class opens its details screen without waiting for a result.
 */
package com.talrara.classroom

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.talrara.classroom.classes.HqClass
import com.talrara.classroom.fragments.HqClassListFragment
import com.talrara.classroom.utils.HqAppEventUtils
import com.talrara.hqcommon.HqAppActivity
import java.io.Serializable

class HqClassHistoryListActivity : HqAppActivity() {
    override fun SetContentView() {
        setContentView(R.layout.activity_class_history_list)
    }

    private var FType: Int = 0

    override fun SetupActivity() {
        super.SetupActivity()

        SetupActionbar(R.id.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (findViewById(R.id.tv_title) as TextView).setText(R.string.class_history_list)

        // Must be read before InitControls, because FType goes into the fragment's arguments and
        // later into the details intent.
        FType = intent.getIntExtra("type", 0)

        HqAppEventUtils.init(getFAppIdentify())

        InitControls()
    }

    private fun InitControls() {
        val f = HqClassListFragment()
        val args = Bundle()
        args.putInt("type", FType)
        args.putBoolean("ishistory", true)
        f.arguments = args

        val tx = supportFragmentManager.beginTransaction()

        tx.replace(R.id.fragment, f)
        // commit is asynchronous, so the fragment is attached later. Setting the callback right
        // after the commit still comes before any user tap.
        tx.commit()

        f.OnClassItemClicked = {
            ShowClassDetailInfo(it)
        }
    }

    private fun ShowClassDetailInfo(hc: HqClass) {
        val intent = Intent(this, HqClassDetailsActivity::class.java)
        intent.putExtra("clazz", hc as Serializable)
        intent.putExtra("type", FType)
        // Started without a request code, so nothing comes back to this screen when details
        // closes.
        startActivity(intent)
    }
}
