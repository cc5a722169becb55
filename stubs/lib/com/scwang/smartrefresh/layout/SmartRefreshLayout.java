// Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh:SmartRefreshLayout): a FrameLayout whose pull down/up calls the listeners.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;
import com.scwang.smartrefresh.layout.util.DensityUtil;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private OnRefreshListener mRefreshListener;
    private OnLoadmoreListener mLoadmoreListener;
    private OnMultiPurposeListener mOnMultiPurposeListener;
    private boolean mEnableLoadmore = true;
    private boolean mEnableHeaderTranslationContent = true;
    private boolean mEnablePureScrollMode = false;
    private boolean mLoadmoreFinished = false;
    private boolean mRefreshing = false;
    private boolean mLoading = false;
    private final int mHeaderHeight = DensityUtil.dp2px(60);
    private final int mTouchSlop;
    private float mDownY;
    private int mDragDirection;   // 1 pulling down (refresh), -1 pulling up (load more), 0 none
    private int mSpinner;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        mLoadmoreListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnRefreshLoadmoreListener(OnRefreshLoadmoreListener listener) {
        mRefreshListener = listener;
        mLoadmoreListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setOnMultiPurposeListener(OnMultiPurposeListener listener) {
        mOnMultiPurposeListener = listener;
        return this;
    }

    public SmartRefreshLayout setEnableLoadmore(boolean enable) {
        mEnableLoadmore = enable;
        return this;
    }

    public SmartRefreshLayout setEnableHeaderTranslationContent(boolean enable) {
        mEnableHeaderTranslationContent = enable;
        return this;
    }

    public SmartRefreshLayout setEnablePureScrollMode(boolean enable) {
        mEnablePureScrollMode = enable;
        return this;
    }

    public boolean autoRefresh() {
        if (mRefreshing || mLoading || mEnablePureScrollMode) {
            return false;
        }
        // Calls onRefresh at once on this thread, while the library first animates the header open
        // and calls the listener afterwards.
        mRefreshing = true;
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
        return true;
    }

    @Override
    public SmartRefreshLayout finishRefresh() {
        return finishRefresh(true);
    }

    public SmartRefreshLayout finishRefresh(boolean success) {
        // Ignores success and snaps back at once, while the library keeps the header up for a
        // short minimum time and animates it closed.
        mRefreshing = false;
        moveSpinner(0);
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadmore() {
        return finishLoadmore(true);
    }

    public SmartRefreshLayout finishLoadmore(boolean success) {
        // Like finishRefresh here, this is immediate and ignores success, where the library
        // animates the footer away.
        mLoading = false;
        moveSpinner(0);
        return this;
    }

    public SmartRefreshLayout finishLoadmore(int delayed, final boolean success, final boolean noMoreData) {
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                finishLoadmore(success);
                mLoadmoreFinished = noMoreData;
            }
        };
        if (delayed > 0) {
            postDelayed(finish, delayed);
        } else {
            finish.run();
        }
        return this;
    }

    private boolean contentCanScroll(int direction) {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        return content != null && content.canScrollVertically(direction);
    }

    private boolean canPullDown() {
        return !mEnablePureScrollMode && !mRefreshing && !mLoading && !contentCanScroll(-1);
    }

    private boolean canPullUp() {
        return mEnableLoadmore && !mLoadmoreFinished && !mEnablePureScrollMode && !mRefreshing && !mLoading
                && !contentCanScroll(1);
    }

    private int directionOf(float dy) {
        if (dy > mTouchSlop && canPullDown()) return 1;
        if (dy < -mTouchSlop && canPullUp()) return -1;
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                mDragDirection = directionOf(ev.getY() - mDownY);
                return mDragDirection != 0;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragDirection = 0;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - mDownY;
                if (mDragDirection == 0) {
                    mDragDirection = directionOf(dy);
                }
                if (mDragDirection == 1) {
                    moveSpinner((int) Math.max(0, dy / 2));
                    if (mOnMultiPurposeListener != null) {
                        // Passes null as the header, here and on release, where the library passes
                        // its header view.
                        mOnMultiPurposeListener.onHeaderPulling(null, 1f * mSpinner / mHeaderHeight, mSpinner,
                                mHeaderHeight, mHeaderHeight);
                    }
                } else if (mDragDirection == -1) {
                    moveSpinner((int) Math.min(0, dy / 2));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean trigger = ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(mSpinner) >= mHeaderHeight;
                int direction = mDragDirection;
                mDragDirection = 0;
                if (direction == 1) {
                    if (mOnMultiPurposeListener != null) {
                        mOnMultiPurposeListener.onHeaderReleasing(null, 1f * mSpinner / mHeaderHeight, mSpinner,
                                mHeaderHeight, mHeaderHeight);
                    }
                    if (trigger) {
                        moveSpinner(mHeaderHeight);
                        autoRefresh();
                        return true;
                    }
                } else if (direction == -1 && trigger) {
                    moveSpinner(0);
                    mLoading = true;
                    if (mLoadmoreListener != null) {
                        mLoadmoreListener.onLoadmore(this);
                    }
                    return true;
                }
                moveSpinner(0);
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void moveSpinner(int spinner) {
        mSpinner = spinner;
        if (getChildCount() > 0 && (mEnableHeaderTranslationContent || spinner <= 0)) {
            // Only the first child moves, with no animation and no header or footer view drawn,
            // while the library draws a header and footer and animates the move.
            getChildAt(0).setTranslationY(spinner);
        }
    }
}
