/*
 * Collects an enterprise code in a text field and passes it to OnLoadEnterpriseInfo when the next
 * button is tapped. The button starts disabled and is enabled only while the field holds exactly
 * 16 characters. Tapping it first hides the soft keyboard and then hands over the field's text as
 * a String. InitControls must run before Code is assigned, because the setter writes straight into
 * the field.
 */
package com.talrara.heqia.client.fragments

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText

import com.talrara.heqia.client.R
import com.talrara.hqcommon.HqBaseFragmentV4

class HqInputEnterpriseCodeFragment : HqBaseFragmentV4() {

    private var FNextBtn: Button? = null
    private var etcode: EditText? = null
    init {
        setTitle("输入校园代码")
    }

    var Code: String = ""
        set(value) {
            field = value
            // etcode is null until InitControls runs, so assigning Code earlier throws.
            etcode!!.setText(field)
        }

    var OnLoadEnterpriseInfo: ((code: String) -> Unit)? = null

    override fun getViewResourceId(): Int {
        return (R.layout.fragment_input_enterprisecode)
    }

    private fun HideSoftInput() {
        var manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Does nothing when no view in the activity has focus, because there is then no window
        // token to pass.
        if (activity.currentFocus != null) {
            if (manager != null) {
                manager!!.hideSoftInputFromWindow(activity.currentFocus.windowToken, 0)
            }
        }
    }

    override fun InitControls(view: View) {
        FNextBtn = view.findViewById(R.id.btnnextstep) as Button
        etcode = view.findViewById(R.id.et_code) as EditText
        etcode!!.transformationMethod = AllCapTransformationMethod()
        FNextBtn!!.isEnabled =false;
        etcode!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Checked on every edit: 15 or 17 characters disable the button, and exactly 16
                // enable it.
                FNextBtn!!.isEnabled = s!!.length == 16
            }
        })
        FNextBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                HideSoftInput();
                // The string template turns the Editable into a plain String snapshot of the
                // current text.
                OnLoadEnterpriseInfo?.invoke("${etcode!!.text}")
            }
        })
    }

    override fun OnPermissionGranted(permission: String) {
    }

    override fun OnBackKeyPressed(): Boolean {
        return false;
    }
}
