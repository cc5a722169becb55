package com.melnoto.qhnote.Control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoto.qhnote.R;

/**
 * Compound button made of a background panel, an icon and a label. It is styled through
 * QhImgButton attributes and switched between a highlighted and a default look.
 */
public class QhSelectImageButton extends LinearLayout {

    private LinearLayout FPnlButton = null;
    private ImageView FImgIcon = null;
    private TextView FTvText = null;

    public QhSelectImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.control_img_button, this, true);

        FPnlButton = (LinearLayout)findViewById(R.id.pnl_button);
        FImgIcon = (ImageView)findViewById(R.id.img_icon);
        FTvText = (TextView)findViewById(R.id.tv_text);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.QhImgButton);

        int indexCount = ta.getIndexCount();
        // Only attributes actually set in XML are visited, so unset ones keep the layout defaults.
        for (int i=0; i < indexCount; i++) {
            int attr = ta.getIndex(i);

            if (attr == R.styleable.QhImgButton_Background) {
                int resId = ta.getResourceId(attr, 0);

                // Resource id 0 means none, so the layout's own background is kept.
                if (resId > 0) {
                    FPnlButton.setBackgroundResource(resId);
                }

            } else if (attr == R.styleable.QhImgButton_ImgSrc) {
                int resId = ta.getResourceId(attr, 0);

                if (resId > 0) {
                    FImgIcon.setImageResource(resId);
                }

            } else if (attr == R.styleable.QhImgButton_Text) {
                // Text must reference a string resource, since it is read as a resource id.
                FTvText.setText(ta.getResourceId(attr, 0));

            } else if (attr == R.styleable.QhImgButton_TextColor) {
                // TextColor must reference a color resource, not a literal color value.
                int colorId = ta.getResourceId(attr, 0);
                FTvText.setTextColor(getResources().getColor(colorId));
            }
        }
        ta.recycle();
    }

    /**
     * resId is the icon shown in the highlighted state.
     */
    public void SetActivied(int resId) {
        FPnlButton.setBackgroundResource(R.drawable.bg_md_highlight);
        FTvText.setTextColor(getResources().getColor(R.color.white));
        SetImgSrc(resId);
    }

    public void SetDefault(int resId) {
        FPnlButton.setBackgroundResource(R.drawable.bg_md_white);
        FTvText.setTextColor(getResources().getColor(R.color.gray));
        SetImgSrc(resId);
    }

    public void SetImgSrc(int resId) {
        FImgIcon.setImageResource(resId);
    }
}
