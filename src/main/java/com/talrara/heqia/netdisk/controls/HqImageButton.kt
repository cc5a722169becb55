/*
 * A compound button that shows an image beside a text label, inflated from a layout into this
 * LinearLayout. The constructor reads the optional image, title and title-colour attributes of the
 * QhImageButton styleable from XML. The setters change the image or label afterwards, and a
 * disabled button is shown by lowering its opacity.
 */
package com.talrara.heqia.netdisk.controls

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.talrara.heqia.netdisk.R

class HqImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): LinearLayout(context, attrs) {

    private var FImageView: ImageView
    private var FTextView: TextView
    private val FContext: Context

    init {

        FContext = context

        val layoutInflater = LayoutInflater.from(context)
        // Passing attachToRoot as true adds the inflated views as children of this layout, so the
        // findViewById calls below find them.
        layoutInflater.inflate(R.layout.control_imagebutton, this, true)

        FImageView = findViewById(R.id.btnimg) as ImageView
        FTextView = findViewById(R.id.btntext) as TextView

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.QhImageButton)

        val attributesCount = typedArray.indexCount

        // Only attributes actually set in XML are visited, so any attribute left out keeps the
        // layout's default.
        for (i in 0..(attributesCount - 1)) {
            var attribute = typedArray.getIndex(i)
            when (attribute) {

                R.styleable.QhImageButton_ButtonImage -> {
                    // A value that is not a resource reference gives 0 here.
                    var drawableId: Int = typedArray.getResourceId(attribute, 0)
                    FImageView.setImageResource(drawableId)
                }

                R.styleable.QhImageButton_ButtonTitle -> {
                    var resId: Int = typedArray.getResourceId(attribute, 0)
                    // A positive id means the title refers to a string resource; otherwise it is
                    // read as literal text.
                    if (resId > 0)
                    {
                        FTextView.text = context.getString(resId)
                    }
                    else
                    {
                        FTextView.text = typedArray.getString(attribute)
                    }
                }

                R.styleable.QhImageButton_TitleColor -> {
                    // getColor returns packed ARGB, already resolved from a colour, a colour
                    // reference or a colour state list (its default colour). Opaque colours have
                    // alpha FF and are negative as Int (0xFF000000 is -16777216), so any non-zero
                    // value is used as it is; only 0 (transparent) is read back from its text.
                    var colorId = typedArray.getColor(attribute, 0)
                    if (colorId != 0)
                        FTextView.setTextColor(colorId)
                    else
                        FTextView.setTextColor(Color.parseColor(typedArray.getString(attribute)))
                }

                else -> {}
            }
        }

        // The attributes are released after reading, so typedArray must not be used after this
        // line.
        typedArray.recycle()
    }

    fun SetImageResource(resid: Int) {
        FImageView.setImageResource(resid)
    }

    fun SetText(text: String) {
        FTextView.text = text
    }

    fun SetTextResource(resid: Int) {
        FTextView.setText(resid)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Only this view's alpha changes: 1.0 when enabled and 0.3 when disabled.
        // LinearLayout.setEnabled does not pass the state on to its child views.
        if (enabled) {
            setAlpha(1.0f)
        }
        else {
            setAlpha(0.3f)
        }
    }
}
