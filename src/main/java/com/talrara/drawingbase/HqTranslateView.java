package com.talrara.drawingbase;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import e.f.a.a_2;
import e.f.b.f_2;
import e.h_2;

/**
 * Popup offering two choices; tapping a panel runs the matching callback if one is set.
 */
public final class HqTranslateView extends PopupWindow {
    private a_2<h_2> OnSelectTranslateToCn;
    private a_2<h_2> OnSelectTranslateToEn;
    private final View.OnClickListener MyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            f_2.b(v, "v");
            int id = v.getId();
            // Callbacks are read at click time, so ones set after construction still apply; a null
            // callback makes the tap do nothing.
            if (id == R.id.pnl_to_cn) {
                a_2<h_2> onSelectTranslateToCn = getOnSelectTranslateToCn();
                if (onSelectTranslateToCn != null) {
                    onSelectTranslateToCn.invoke();
                }
            } else if (id == R.id.pnl_to_en) {
                a_2<h_2> onSelectTranslateToEn = getOnSelectTranslateToEn();
                if (onSelectTranslateToEn != null) {
                    onSelectTranslateToEn.invoke();
                }
            }
        }
    };

    public HqTranslateView(Context context) {
        // -2 is WRAP_CONTENT for width and height, so the popup takes its layout's size.
        super(LayoutInflater.from(context).inflate(R.layout.ctrl_translate, null, true), -2, -2);
        f_2.b(context, "context");
        setOutsideTouchable(true);
        // Transparent background; on older Android versions outside touches only dismiss a popup
        // that has a background.
        setBackgroundDrawable(new ColorDrawable(0));
        InitControls();
    }

    private final void InitControls() {
        View contentView2 = getContentView();
        f_2.a(contentView2, "contentView");
        contentView2.findViewById(R.id.pnl_to_cn).setOnClickListener(this.MyOnClickListener);
        View contentView3 = getContentView();
        f_2.a(contentView3, "contentView");
        contentView3.findViewById(R.id.pnl_to_en).setOnClickListener(this.MyOnClickListener);
    }

    public final a_2<h_2> getOnSelectTranslateToCn() {
        return this.OnSelectTranslateToCn;
    }

    public final a_2<h_2> getOnSelectTranslateToEn() {
        return this.OnSelectTranslateToEn;
    }

    public final void setOnSelectTranslateToCn(a_2<h_2> onSelectTranslateToCn) {
        this.OnSelectTranslateToCn = onSelectTranslateToCn;
    }

    public final void setOnSelectTranslateToEn(a_2<h_2> onSelectTranslateToEn) {
        this.OnSelectTranslateToEn = onSelectTranslateToEn;
    }
}
