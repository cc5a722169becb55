/*
 * Shows a preference row inflated from a custom layout that holds a button and a summary view, and
 * passes a click on either one to an optional callback. The button title can be set before or
 * after the row exists. The setter updates the live button if there is one and always keeps the
 * text, and onCreateView applies the kept text to each newly inflated button.
 */
package com.talrara.heqia.client.controls

import android.content.Context
import android.preference.Preference
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import com.talrara.heqia.client.R

class HqButtonPreference : Preference {
    private var mWidgetContainer: LinearLayout? = null
    private var FButton: Button? = null
    private var FButtonTitle: String = ""

    var ButtonTitle: CharSequence?
        get() = FButtonTitle
        set(value) {
            // FButton stays null until onCreateView runs, so a title set earlier is only stored
            // here and applied when the view is created.
            FButton?.setText(value)
            FButtonTitle = value?.toString() ?: ""
        }

    var OnButtonClicked: ((v: View?) -> Unit)? = null
    var OnSummaryClicked: ((v: View?) -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    constructor(context: Context) : super(context) {

    }


    override fun onBindView(view: View) {
        super.onBindView(view)
    }

    override fun onCreateView(parent: ViewGroup): View {
        val layoutInflater = LayoutInflater.from(context);
        val ret = layoutInflater.inflate(R.layout.ctrl_button_prefrence, parent, false)

        FButton = ret.findViewById(R.id.btn_prefbtn) as Button
        FButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the field, not the clicked view, so the callback gets whichever button
                // was inflated most recently.
                OnButtonClicked?.invoke(this@HqButtonPreference.FButton)
            }
        })
        // With an empty stored title, the layout's own button text stays in place.
        if (!TextUtils.isEmpty(FButtonTitle)) {
            FButton!!.setText(FButtonTitle)
        }

        val summary = ret.findViewById<View>(android.R.id.summary);
        // The layout must contain android.R.id.summary, or the !! throws while the row is being
        // created.
        summary!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OnSummaryClicked?.invoke(summary);
            }
        })
        return ret
    }
}
