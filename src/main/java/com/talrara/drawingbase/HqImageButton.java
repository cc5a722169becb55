/*
 * Compound button that inflates its layout into itself and forwards background, image and text
 * changes to the inner panel, image and text views.
 */
package com.talrara.drawingbase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HqImageButton extends LinearLayout {
    private ImageView img = null;
    private LinearLayout pnl = null;
    private TextView txt = null;

    public HqImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Inflating with attachToRoot true puts the views inside this layout, so the findViewById
        // calls below must come after it.
        LayoutInflater.from(context).inflate(R.layout.widget_imagebutton, this, true);
        pnl = findViewById(R.id.pnl);
        img = findViewById(R.id.img);
        txt = findViewById(R.id.tv);
    }

    /**
     * Overrides the View method, so the background lands on the inner panel, not on this layout.
     */
    public void setBackgroundResource(int id) {
        pnl.setBackgroundResource(id);
    }

    public void setImage(int id) {
        img.setImageResource(id);
    }

    public void setText(int id) {
        txt.setText(id);
    }

    public void setText(String value) {
        txt.setText(value);
    }
}
