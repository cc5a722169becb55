/*
 * Popup window with two translation choices; a click on either panel runs the callback set for it
 * through the setters. The constructor inflates the content view, lets outside touches reach the
 * popup, and wires both panels to one shared listener that dispatches on the clicked view's id.
 * The listener reads the callbacks when the click happens, so they can be set or replaced at any
 * time, and an unset one makes its click do nothing.
 */
package com.talrara.drawingbase;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class HqTranslateView extends PopupWindow {
    private Function0<Unit> OnSelectTranslateToCn;
    private Function0<Unit> OnSelectTranslateToEn;
    /**
     * One listener serves both panels; any other view id falls through and does nothing.
     */
    private final View.OnClickListener MyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intrinsics.checkParameterIsNotNull(v, "v");
            int id = v.getId();
            if (id == R.id.pnl_to_cn) {
                Function0<Unit> onSelectTranslateToCn = getOnSelectTranslateToCn();
                if (onSelectTranslateToCn != null) {
                    onSelectTranslateToCn.invoke();
                }
            } else if (id == R.id.pnl_to_en) {
                Function0<Unit> onSelectTranslateToEn = getOnSelectTranslateToEn();
                if (onSelectTranslateToEn != null) {
                    onSelectTranslateToEn.invoke();
                }
            }
        }
    };

    public HqTranslateView(Context context) {
        // Both size arguments are -2, the platform's WRAP_CONTENT value, so the popup takes the
        // size of its inflated content.
        super(LayoutInflater.from(context).inflate(R.layout.ctrl_translate, null, true), -2, -2);
        Intrinsics.checkParameterIsNotNull(context, "context");
        setOutsideTouchable(true);
        // A fully transparent background keeps the popup looking like its content only.
        setBackgroundDrawable(new ColorDrawable(0));
        InitControls();
    }

    /**
     * Runs from the constructor, after the superclass has set the content view, so getContentView
     * returns the inflated layout here.
     */
    private final void InitControls() {
        View contentView2 = getContentView();
        Intrinsics.checkExpressionValueIsNotNull(contentView2, "contentView");
        contentView2.findViewById(R.id.pnl_to_cn).setOnClickListener(this.MyOnClickListener);
        View contentView3 = getContentView();
        Intrinsics.checkExpressionValueIsNotNull(contentView3, "contentView");
        contentView3.findViewById(R.id.pnl_to_en).setOnClickListener(this.MyOnClickListener);
    }

    public final Function0<Unit> getOnSelectTranslateToCn() {
        return this.OnSelectTranslateToCn;
    }

    public final Function0<Unit> getOnSelectTranslateToEn() {
        return this.OnSelectTranslateToEn;
    }

    /**
     * Takes effect on the next click; passing null turns that panel's click into a no-op.
     */
    public final void setOnSelectTranslateToCn(Function0<Unit> onSelectTranslateToCn) {
        this.OnSelectTranslateToCn = onSelectTranslateToCn;
    }

    public final void setOnSelectTranslateToEn(Function0<Unit> onSelectTranslateToEn) {
        this.OnSelectTranslateToEn = onSelectTranslateToEn;
    }
}
