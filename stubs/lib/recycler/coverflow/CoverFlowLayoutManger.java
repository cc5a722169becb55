// Stand-in for RecyclerCoverFlow (ChenLittlePing/RecyclerCoverFlow): CoverFlowLayoutManger as a horizontal LinearLayoutManager that reports the selected item.
package recycler.coverflow;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Items sit side by side in a plain horizontal row, unlike the library, whose layout manager
 * places them itself, scaling and overlapping them around the centred one.
 */
public class CoverFlowLayoutManger extends LinearLayoutManager {
    public interface OnSelected {
        void onItemSelected(int position);
    }

    private OnSelected mSelectedListener;
    private int mSelectPosition = -1;

    public CoverFlowLayoutManger(Context context) {
        super(context, HORIZONTAL, false);
    }

    public void setOnSelectedListener(OnSelected listener) {
        mSelectedListener = listener;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        select(position);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            View center = null;
            int middle = getWidth() / 2;
            int best = Integer.MAX_VALUE;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int distance = Math.abs((getDecoratedLeft(child) + getDecoratedRight(child)) / 2 - middle);
                if (distance < best) {
                    best = distance;
                    center = child;
                }
            }
            if (center != null) {
                select(getPosition(center));
            }
        }
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (mSelectPosition < 0 && state.getItemCount() > 0) {
            select(0);
        }
    }

    private void select(int position) {
        if (position == mSelectPosition) {
            return;
        }
        mSelectPosition = position;
        if (mSelectedListener != null) {
            mSelectedListener.onItemSelected(position);
        }
    }
}
