/*
 * ListView whose height can be capped by a maxHeight attribute or setMaxHeight, in pixels; the
 * constructor reads the attribute and onMeasure applies the cap.
 */
package com.melnoto.qhnote.Control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.melnoto.qhnote.R;

public class QhConstraintHeightListView extends ListView {
    /**
     * Values above -1 act as a cap; the default -1 leaves measuring unchanged.
     */
    private float mMaxHeight = -1;//max height;

    public QhConstraintHeightListView(Context context) {
        this(context, null);
    }

    public QhConstraintHeightListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QhConstraintHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.QhConstraintHeightListView,
                defStyleAttr, 0);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.QhConstraintHeightListView_maxHeight) {
                mMaxHeight = a.getDimension(attr, -1);
            }
        }


        a.recycle();
    }

    public void setMaxHeight(float maxHeight) {
        this.mMaxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Example: cap 300 and parent size 800 give an AT_MOST 300 spec; with parent size 200 the
        // cap exceeds it and the parent's spec is kept, so the list is never told it may exceed
        // the parent.
        heightMeasureSpec = mMaxHeight <= heightSize && mMaxHeight > -1 ? MeasureSpec.makeMeasureSpec(Float.valueOf(mMaxHeight).intValue(), MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
