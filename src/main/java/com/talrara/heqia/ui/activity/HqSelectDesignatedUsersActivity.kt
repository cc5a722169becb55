/*
 * Lets the caller pick users from the ids passed in the "users" extra, and returns the picked
 * users as the "result" extra with RESULT_OK. Each id is looked up separately through
 * HqPlatformCore, and rows appear as the lookups answer. The adapter's SelectedUsers holds the
 * selection. Row taps toggle it, and SetBackResult sends it back when OK or back is pressed.
 */
package com.talrara.heqia.ui.activity

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.heqia.R
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.HqBackableActivity

import org.xutils.x

class HqSelectDesignatedUsersActivity : HqBackableActivity() {

    private var FRvUsers: RecyclerView? = null

    private var FAdapter: HqUserAdapter? = null

    override fun SetContentView() {
        setContentView(R.layout.activity_select_designatedusers)

        SetupActionbar(R.id.toolbar)

        // Controls are looked up only after setContentView, because findViewById needs the
        // inflated layout.
        InitControls()
    }

    private fun InitControls() {
        val title = intent.getStringExtra("title")
        if (title != null) {
            (findViewById(R.id.title) as TextView).text = title
        }

        // A missing mode gives 0, the ordinal of Single, so single selection is the default.
        val mode = intent.getIntExtra("mode", 0)

        FRvUsers = findViewById(R.id.rv_users) as RecyclerView

        FRvUsers!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        FAdapter = HqUserAdapter(mode)
        FRvUsers!!.adapter = FAdapter

        findViewById<View>(R.id.btn_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                SetBackResult()
                finish()
            }
        })

        LoadUsers()
    }

    private fun LoadUsers() {
        val users = intent.getIntegerArrayListExtra("users")
        if (users != null) {
            for (id in users) {
                // Lookups answer on their own, so rows appear in answer order rather than id
                // order, and users that come back null are skipped.
                HqPlatformCore.instance!!.GetUserById(id) { base, err ->

                    if (base != null) {
                        this@HqSelectDesignatedUsersActivity.runOnUiThread {
                            FAdapter!!.AddUser(base)
                            FAdapter!!.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    inner class HqUserAdapter( val mode : Int) : BaseQuickAdapter<HqUserBase, BaseViewHolder>(R.layout.item_select_user) {

        /**
         * This list, not the row data, is what SetBackResult returns, and it is matched with
         * contains and remove.
         */
        val SelectedUsers = java.util.ArrayList<HqUserBase>()

        fun AddUser(user: HqUserBase) {
            mData.add(user)
        }

        override fun convert(holder: BaseViewHolder, user: HqUserBase) {
            x.image().bind(holder.getView(R.id.usericon) as ImageView, user.Icon, HqImageOptions.getHeadIconOptions())

            holder.setText(R.id.orgusername, user.NickName)

            (holder.getView(R.id.checkbox) as ImageView)
                    .setImageResource( if ( SelectedUsers.contains(user) ) R.drawable.check01 else R.drawable.check00)

            holder.itemView.setOnClickListener( object : View.OnClickListener {

                override fun onClick(v: View?) {

                    if (SelectedUsers.contains(user)){
                        SelectedUsers.remove(user)
                    }else{
                        // Example in Single mode: with A selected, tapping B clears the list and
                        // then adds B, giving [B], and tapping B again leaves it empty.
                        if ( mode == HqSelectMode.Single.ordinal) {
                            SelectedUsers.clear()
                        }
                        SelectedUsers.add(user)
                    }
                    // Redraws every row, because in Single mode another row's check icon may need
                    // to turn off.
                    notifyDataSetChanged()
                }
            })
        }
    }

    private fun SetBackResult() {
        val intent = Intent()
        intent.putExtra("result", FAdapter!!.SelectedUsers)
        setResult(RESULT_OK, intent)
    }

    /**
     * The result is set before super finishes the activity, so back also returns the current
     * selection.
     */
    override fun onBackPressed() {
        SetBackResult()
        super.onBackPressed()
    }

    enum class HqSelectMode {
        Single,
        Multi
    }

}
