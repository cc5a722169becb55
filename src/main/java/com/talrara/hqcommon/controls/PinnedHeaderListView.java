/*
 * ListView that paints the current section's header over its top edge. On every scroll it finds
 * the section of the first visible row and gets that section's header view from the adapter,
 * reusing the previous one. It measures the header and computes an upward offset when the next
 * section's header comes closer than one header height. dispatchDraw then draws the header at that
 * offset above the rows. Pinning works only with a SectionedBaseAdapter. The list registers itself
 * as its own scroll listener, so a later setOnScrollListener replaces it and stops the pinning.
 */
package com.talrara.hqcommon.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView over a SectionedBaseAdapter that keeps the header of the top section pinned at its
 * top edge; the next header pushes it up as it arrives.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {
    private SectionedBaseAdapter FAdapter = null;
    private View FPinnedHeader = null;
    private boolean FShowPinned = false;
    private int FHeaderOffset = 0;

    public PinnedHeaderListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter turns pinning off. The old header is dropped so it is not handed to
        // the new adapter for reuse.
        FAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
        FPinnedHeader = null;
        super.setAdapter(adapter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Cleared first, so every early return below hides the pinned header.
        FShowPinned = false;
        // Positions are counted without the ListView's header views. While those are at the top,
        // first is negative and nothing is pinned.
        int first = firstVisibleItem - getHeaderViewsCount();
        if (FAdapter == null || first < 0 || visibleItemCount == 0 || first >= FAdapter.getCount())
            return;

        int section = FAdapter.getSectionForPosition(first);
        // The previous header is passed back as the view to reuse.
        FPinnedHeader = FAdapter.getSectionHeaderView(section, FPinnedHeader, this);
        MeasureHeader(FPinnedHeader);
        int height = FPinnedHeader.getMeasuredHeight();

        FHeaderOffset = 0;
        // Scans the visible rows below the first for the next section header; only the first one
        // found counts. For example, with a header height of 40 and the next header's row top at
        // 25, the offset is -15 and the pinned header is drawn 15 px higher. A top of 40 or more
        // leaves the offset at 0.
        for (int i = 1; i < visibleItemCount && first + i < FAdapter.getCount(); i++) {
            if (FAdapter.isSectionHeader(first + i)) {
                // Child i is the row at first + i, because child 0 is the first visible item.
                int top = getChildAt(i).getTop();
                if (top < height)
                    FHeaderOffset = top - height;
                break;
            }
        }
        FShowPinned = true;
        invalidate();
    }

    private void MeasureHeader(View header) {
        // Width is the list's inner width, set exactly.
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            header.setLayoutParams(lp);
        }
        // A positive fixed height is used exactly. Any other height is measured from the content.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.measure(widthSpec, heightSpec);
        // Laid out at the origin; dispatchDraw places it by translating the canvas.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows, so the header covers them.
        super.dispatchDraw(canvas);
        if (!FShowPinned || FPinnedHeader == null)
            return;

        int saved = canvas.save();
        // A negative offset shifts the header up. The clip keeps it within its own measured size.
        canvas.translate(getPaddingLeft(), getPaddingTop() + FHeaderOffset);
        canvas.clipRect(0, 0, FPinnedHeader.getMeasuredWidth(), FPinnedHeader.getMeasuredHeight());
        FPinnedHeader.draw(canvas);
        // Restores the canvas state from before the translate and clip.
        canvas.restoreToCount(saved);
    }
}
