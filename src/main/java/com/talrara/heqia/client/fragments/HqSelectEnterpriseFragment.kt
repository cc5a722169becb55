/*
 * Lists enterprises in a RecyclerView and reports the user's choice to the owner through two
 * callback properties that start out null. HqEnterpriseMgr loads the list asynchronously; its
 * callback switches to the UI thread, appends the loaded entries and then a fixed extra entry, and
 * refreshes the adapter. An owner that never sets OnEnterpriseClicked or OnShowRegisteEnterprise
 * gets no reaction to clicks.
 */
package com.talrara.heqia.client.fragments

import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.talrara.heqia.client.R
import com.talrara.heqia.client.utils.HqEEOptions
import com.talrara.heqia.core.enterprises.HqEnterprise
import com.talrara.heqia.core.enterprises.HqEnterpriseMgr
import com.talrara.hqcommon.HqBaseFragmentV4

class HqSelectEnterpriseFragment : HqBaseFragmentV4() {

    init {
        this.setTitle("选择校园")
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_select_enterprise
    }

    private var FProductList : RecyclerView? = null
    private var FAdapter: HqEnterpriseAdapter? = null

    var OnEnterpriseClicked: ((ent: HqEnterprise?) -> Unit)? = null
    var OnShowRegisteEnterprise:(() -> Unit)? = null

    override fun InitControls(view: View) {

        FProductList = view.findViewById(R.id.list_products) as RecyclerView
        FProductList!!.addItemDecoration(DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        FProductList!!.layoutManager = LinearLayoutManager(activity)

        val teenit = view.findViewById<View>(R.id.regschool)
        // Does nothing when OnShowRegisteEnterprise is unset.
        teenit.setOnClickListener {
            this.OnShowRegisteEnterprise?.invoke()
        }

        FAdapter = HqEnterpriseAdapter();
        FProductList!!.adapter  = FAdapter

        // extra entry appended after the loaded list, used to connect by entering a code
        val tankandwind = HqEnterprise();
        tankandwind.code = "使用新平台"
        tankandwind.name = "输入校园代码连接平台"

        // The callback may run off the main thread, so adapter changes are posted to it; with no
        // attached activity nothing is added. Three loaded items give four rows, the extra one
        // last; a null or empty list gives only the extra row.
        HqEnterpriseMgr.getInstance()!!.LoadEnterprises { list ->

            activity?.runOnUiThread {
                if (list != null && list.size > 0) {
                    FAdapter!!.AddEnterprises(list)
                }

                FAdapter!!.AddEnterprise(tankandwind)

                FAdapter!!.notifyDataSetChanged()
            }
        }
    }

    inner class HqEnterpriseAdapter() : com.chad.library.adapter.base.BaseQuickAdapter<HqEnterprise, com.chad.library.adapter.base.BaseViewHolder>(R.layout.item_enterprise){

        /**
         * Read once when the adapter is built, so a later change of the current code is not
         * reflected in rows.
         */
        private val FCurrCode: String? = HqEEOptions.getInstance()!!.CurrentEnterpriseCode

        fun AddEnterprise(ent: HqEnterprise) {
           // BaseQuickAdapter.addData also notifies the insertion itself.
           addData(ent)
        }

        fun AddEnterprises(ents: List<HqEnterprise>) {
            // Appends straight to mData without notifying, which is why the loader calls
            // notifyDataSetChanged afterwards.
            mData.addAll(ents);
        }

        override fun convert(viewholder: com.chad.library.adapter.base.BaseViewHolder, item: HqEnterprise) {

            viewholder.setGone(R.id.img_checked,FCurrCode == item.code)
            viewholder.setText(R.id.enterprise_name, item.name)
            viewholder.setText(R.id.enterprise_code, item.code)
            // Set on every bind so a recycled holder reports the item it now shows.
            viewholder.itemView.setOnClickListener {
                // entries without a valid id are reported as null
                val ent = if(item.id>0) item else null;
                this@HqSelectEnterpriseFragment.OnEnterpriseClicked?.invoke(ent);
            }
        }
    }


    override fun OnPermissionGranted(permission: String) {

    }

    override fun OnBackKeyPressed(): Boolean {
       return false
    }
}
