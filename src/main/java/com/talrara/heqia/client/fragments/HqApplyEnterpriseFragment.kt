/*
 * Shows one HqEnterprise (banner image, name, product name, code) and reports a tap on the apply
 * button to OnApplyEnterprise. The enterprise can be assigned before or after the views are bound.
 * The setter redraws right away, and InitControls redraws again once the views exist, so the
 * values appear in either order.
 */
package com.talrara.heqia.client.fragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.talrara.heqia.client.R
import com.talrara.heqia.core.enterprises.HqEnterprise
import com.talrara.hqcommon.HqBaseFragmentV4

import org.xutils.image.ImageOptions
import org.xutils.x

class HqApplyEnterpriseFragment : HqBaseFragmentV4() {



    private var FEnterprise: HqEnterprise? = null
    private var FEntName: TextView? = null
    private var FProductName: TextView? = null
    private var FEntCode: TextView? = null
    private var FEntBanner: ImageView? = null

    init {
        setTitle("应用校园设置")
    }

    /**
     * Stores the value in both FEnterprise and the backing field; ShowEnterpriseInfo reads only
     * FEnterprise.
     */
    var Enterprise: HqEnterprise? = null
        set(value) {
            FEnterprise = value
            field = FEnterprise
            ShowEnterpriseInfo()
        }

    var OnApplyEnterprise: ((ent: HqEnterprise) -> Unit)? = null

    private fun ShowEnterpriseInfo() {
        val ent = FEnterprise

        // A null enterprise leaves whatever the views already show.
        if (ent != null) {
            // Loads the banner URL or path into the image view through xUtils with its default
            // options.
            x.image().bind(FEntBanner, ent.banner, ImageOptions.DEFAULT)
            FEntName?.text = ent.name
            FProductName?.text = ent.productName
            FEntCode?.text = ent.code
        }
    }

    override fun getViewResourceId(): Int {
        return (R.layout.fragment_apply_enterprise)
    }

    override fun InitControls(view: View) {
        FEntName = view.findViewById(R.id.ent_companyname) as TextView
        FProductName = view.findViewById(R.id.ent_productname) as TextView
        FEntCode = view.findViewById(R.id.ent_code) as TextView
        FEntBanner = view.findViewById(R.id.entbanner) as ImageView

        val btn = view.findViewById<View>(R.id.btn_apply);
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Disabled on the first tap with an enterprise set so the apply callback runs only
                // once. Nothing in this class enables it again.
                val ent = FEnterprise ?: return;
                btn.isEnabled = false;
                OnApplyEnterprise?.invoke(ent);
            }
        })
        ShowEnterpriseInfo()
    }

    override fun OnPermissionGranted(permission: String) {
    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }
}
